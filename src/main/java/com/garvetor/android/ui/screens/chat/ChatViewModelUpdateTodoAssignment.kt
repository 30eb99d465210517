package com.garvetor.android.ui.screens.chat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.garvetor.android.data.model.TodoItem
import com.garvetor.android.data.model.UserProfile
import kotlinx.coroutines.tasks.await

internal suspend fun ChatViewModel.updateTodoAssignment(
    todo: TodoItem,
    groupId: String,
    assigned: UserProfile?,
    onSuccess: () -> Unit
) {
    try {
        // The IllegalArgumentException thrown when no one is signed in is caught below, so _error
        // gets its message.
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: throw IllegalArgumentException("Required value was null.")
        val isCreator = todo.createdBy == uid
        // A groupId that is missing from _groups, or a group with null adminIds, counts as not
        // admin.
        val isAdmin = _groups.value
            .firstOrNull { it.id == groupId }
            ?.adminIds
            ?.contains(uid) == true
        // When this fails, require throws IllegalArgumentException with the message "Failed
        // requirement.", and that message ends up in _error.
        require(isCreator || isAdmin)
        val todoId = todo.id
            ?: throw IllegalArgumentException("Required value was null.")
        // A null assigned sets the mode to volunteer and writes null to both assignee fields. A
        // profile sets the mode to direct. In both cases the volunteer list is cleared.
        FirebaseFirestore.getInstance()
            .collection("groups")
            .document(groupId)
            .collection("todos")
            .document(todoId)
            .update(
                mapOf<String, Any?>(
                    "assignmentMode" to if (assigned == null) "volunteer" else "direct",
                    "assignedUserId" to assigned?.id,
                    "assignedUserName" to assigned?.fullName,
                    "volunteerUserIds" to emptyList<String>()
                )
            ).await()
        onSuccess()
    } catch (error: Exception) {
        _error.value = error.message
    }
}
