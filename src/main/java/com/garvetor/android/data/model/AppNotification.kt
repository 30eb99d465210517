/*
 * Holds one notification for a user, with text, a type, an optional group or post reference and a
 * read flag.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp

/**
 * Every parameter has a default, so a no-argument constructor exists; createdAt is evaluated per
 * instance, taking the current time unless one is passed.
 */
data class AppNotification(
    val id: String = "",
    val userId: String = "",
    val title: String = "",
    val body: String = "",
    val type: String = "chat",
    val groupId: String? = null,
    val postId: String? = null,
    val createdAt: Timestamp = Timestamp.now(),
    val read: Boolean = false
)
