package com.garvetor.android.data.service

import com.google.firebase.firestore.ListenerRegistration

/** Groups ListenerRegistrations so `.remove()` only needs to be called once. */
class GroupMembersListenerGroup(
    private val listeners: List<ListenerRegistration>,
) : ListenerRegistration {
    override fun remove() {
        // Removes in list order; an empty list removes nothing.
        listeners.forEach { it.remove() }
    }
}
