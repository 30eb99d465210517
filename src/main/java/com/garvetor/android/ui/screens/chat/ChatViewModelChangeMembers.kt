/*
 * Adds or removes member ids on a group in one Firestore write batch, so the group, its optional
 * channel and each member's profile change together when it commits. Any failure, including a null
 * group id, is stored as the error message.
 */
package com.garvetor.android.ui.screens.chat

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.garvetor.android.data.model.ChatGroup
import kotlinx.coroutines.tasks.await

internal suspend fun ChatViewModel.changeMembers(
    add: Boolean,
    ids: List<String>,
    group: ChatGroup,
) {
    try {
        val db = FirebaseFirestore.getInstance()
        // arrayUnion skips ids already present, and arrayRemove drops every copy of an id.
        val field = if (add) FieldValue.arrayUnion(*ids.toTypedArray())
               else FieldValue.arrayRemove(*ids.toTypedArray())
        val batch = db.batch()
        val ref = db.collection("groups").document(requireNotNull(group.id))
        batch.update(ref, "memberIds", field)
        // Removed members also lose admin rights, but adding members never grants them.
        if (!add) batch.update(ref, "adminIds", FieldValue.arrayRemove(*ids.toTypedArray()))
        group.channelId?.let { cid ->
            batch.update(db.collection("channels").document(cid), "memberIds", field)
            ids.forEach { memberId ->
                val channelChange = if (add) FieldValue.arrayUnion(cid) else FieldValue.arrayRemove(cid)
                batch.update(db.collection("profiles").document(memberId), "joinedChannelIds", channelChange)
            }
        }
        // No update takes effect before this commit, which applies all of them at once.
        batch.commit().await()
    } catch (e: Exception) { _error.value = e.message }
}
