/*
 * Saves the ids of messages a user hid for themselves in a per-user, per-group Firestore document,
 * then clears them from the local pending set. On failure it removes them from the locally stored
 * hidden ids and, for the open group, refreshes the view and reports the error.
 */
package com.garvetor.android.ui.screens.chat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.garvetor.android.data.service.HiddenChatMessagesStore
import kotlinx.coroutines.tasks.await

internal suspend fun ChatViewModel.deleteMessagesForMe(
    uid: String,
    groupId: String,
    ids: Set<String>,
    added: Set<String>,
) {
    try {
        // A merge with arrayUnion creates the document if missing and keeps earlier hidden ids.
        FirebaseFirestore.getInstance()
            .collection("profiles").document(uid)
            .collection("hiddenChats").document(groupId)
            .set(
                mapOf(
                    "messageIds" to FieldValue.arrayUnion(*ids.toTypedArray()),
                    "updatedAt" to FieldValue.serverTimestamp(),
                ),
                SetOptions.merge(),
            )
            .await()
        // Pending ids are only touched while that group is still open.
        if (currentGroupId == groupId) {
            pendingHiddenMessageIds = pendingHiddenMessageIds - added
        }
    } catch (e: Exception) {
        // Roll back the locally hidden message ids
        val restored = HiddenChatMessagesStore.load(uid, groupId) - added
        HiddenChatMessagesStore.save(uid, groupId, restored)
        // Skipped if no user or another user is now signed in, so their view stays as it is.
        if (currentGroupId == groupId && FirebaseAuth.getInstance().currentUser?.uid == uid) {
            pendingHiddenMessageIds = pendingHiddenMessageIds - added
            hiddenMessageIds = restored
            showVisibleMessages()
            _error.value = "Nachrichten konnten nicht f\u00fcr dich gel\u00f6scht werden: ${e.message}"
        }
    }
}
