/*
 * A ListenerRegistration whose remove() does nothing, however often it is called.
 */
package com.garvetor.android.data.service

import com.google.firebase.firestore.ListenerRegistration

/** No-op registration. */
class GroupMembersNoopRegistration : ListenerRegistration {
    override fun remove() { /* no-op */ }
}
