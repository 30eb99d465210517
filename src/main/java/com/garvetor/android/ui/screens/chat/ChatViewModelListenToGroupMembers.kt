/*
 * Reads a group's memberIds once, drops non-string entries, then replaces the members listener so
 * updates flow into _groupMembers; any exception goes to _error.
 */
package com.garvetor.android.ui.screens.chat

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun ChatViewModel.listenToGroupMembers(
    groupId: String,
) {
    try {
        val groupSnap = FirebaseFirestore.getInstance().collection("groups").document(groupId).get().await()
        val memberIds = groupSnap.get("memberIds") as? List<*> ?: emptyList<Any>()
        val ids = memberIds.filterIsInstance<String>()
        // Skips a stale result if currentGroupId changed during the await.
        if (currentGroupId != groupId) return
        membersListener?.remove()
        membersListener = dbService.listenToGroupMembers(ids) { _groupMembers.value = it }
    } catch (e: Exception) {
        _error.value = e.message
    }
}
