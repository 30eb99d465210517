/*
 * Uploads a new group image to Firebase Storage, which only a group admin may do. The value from
 * PrivateAccess.seal for the stored file is saved on the group through dbService. If the group has
 * a channel, the same value is also written as that channel's logoUrl. Any error is caught and its
 * message is put in _error.
 */
package com.garvetor.android.ui.screens.chat

import android.net.Uri
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.garvetor.android.data.model.ChatGroup
import com.garvetor.android.data.service.PrivateAccess
import java.util.UUID
import kotlinx.coroutines.tasks.await

internal suspend fun ChatViewModel.uploadGroupImage(group: ChatGroup, uri: Uri) {
    try {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // This fails if no one is signed in or if the user is not in the group's adminIds.
        require(uid != null && group.adminIds?.contains(uid) == true)

        val reference = FirebaseStorage.getInstance().reference
            .child("group_images/${group.id}_${UUID.randomUUID()}.jpg")
        reference.putFile(uri).await()
        val downloadUrl = PrivateAccess.seal(reference)

        // getOrThrow turns a failed Result into an exception. The catch block then handles it, and
        // the channel update is skipped.
        dbService.updateGroup(
            group.id ?: throw IllegalArgumentException("Required value was null."),
            mapOf("groupImageUrl" to downloadUrl)
        ).getOrThrow()

        // This runs after the group update. If it fails, the group keeps the new image but the
        // channel does not.
        group.channelId?.let { channelId ->
            FirebaseFirestore.getInstance()
                .collection("channels")
                .document(channelId)
                .update("logoUrl", downloadUrl)
                .await()
        }
    } catch (error: Exception) {
        _error.value = error.message
    }
}
