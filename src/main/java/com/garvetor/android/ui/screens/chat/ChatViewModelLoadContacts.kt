/*
 * Looks up the user's profile to find churchId, then replaces the contacts listener with one that
 * writes church members into _contacts; exceptions set _error.
 */
package com.garvetor.android.ui.screens.chat

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

internal suspend fun ChatViewModel.loadContactsFor(
    userId: String,
) {
    try {
        val profileSnap = FirebaseFirestore.getInstance()
            .collection("profiles")
            .document(userId)
            .get()
            .await()
        // Without a churchId the old listener is left in place.
        val churchId = profileSnap.getString("churchId") ?: return
        contactsListener?.remove()
        contactsListener = dbService.listenToChurchMembers(churchId, userId) { _contacts.value = it }
    } catch (e: Exception) {
        _error.value = e.message
    }
}
