/*
 * Firestore record for a to-do entry; every property has a default so Firestore can build it
 * without arguments, and id comes from the document ID.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.PropertyName

data class TodoItem(
    @DocumentId
    val id: String? = null,
    val title: String = "",
    val createdBy: String = "",
    val createdByName: String = "",
    val createdAt: Timestamp = Timestamp.now(),
    val assignmentMode: String = "volunteer",
    val assignedUserId: String? = null,
    val assignedUserName: String? = null,
    val volunteerUserIds: List<String>? = emptyList(),
    @get:PropertyName("isCompleted")
    val isCompleted: Boolean = false,
    val completedBy: String? = null,
    val completedAt: Timestamp? = null,
    val groupId: String? = null,
    val deadline: Timestamp? = null
)
