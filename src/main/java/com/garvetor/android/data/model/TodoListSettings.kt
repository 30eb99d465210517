/*
 * Per-list settings, defaulting to volunteer assignment with member creation allowed.
 */
package com.garvetor.android.data.model

data class TodoListSettings(
    val defaultAssignmentMode: String = "volunteer",
    val allowMembersToCreate: Boolean = true
)
