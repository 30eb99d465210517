/*
 * Carries one to-do list notification with Firebase Timestamps; only the first five fields are
 * required, and all later ones default to null.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp

data class TodoListNotification(
    val title: String,
    val createdBy: String,
    val createdByName: String,
    val createdAt: Timestamp,
    val todoCount: Int,
    val preview: String? = null,

    val deadline: Timestamp? = null,
    val assignmentMode: String? = null,

    val todoIds: List<String>? = null,
    val tasks: List<TodoNotificationTask>? = null,

    val assignedTo: String? = null,
    val assignedToName: String? = null,
    val volunteerIds: List<String>? = null,
    val completed: Boolean? = null,
    val completedAt: Timestamp? = null
)
