/*
 * One task in a to-do list notification; all fields have defaults, giving the no-argument
 * constructor Firestore mapping needs.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

/**
 * PropertyName on the getter keeps the stored key isCompleted instead of completed.
 */
data class TodoNotificationTask(
    val id: String? = null,
    val title: String = "",
    val assignmentMode: String = "volunteer",
    val assignedUserId: String? = null,
    val assignedUserName: String? = null,
    val volunteerUserIds: List<String>? = null,
    val deadline: Timestamp? = null,
    @get:PropertyName("isCompleted")
    val isCompleted: Boolean = false
)
