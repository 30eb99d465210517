package com.garvetor.android.ui.screens.chat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.garvetor.android.data.model.TodoItem
import kotlinx.coroutines.tasks.await

internal suspend fun ChatViewModel.volunteerTodo(todo: TodoItem, groupId: String) {
    try {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: throw IllegalArgumentException("Required value was null.")
        val operation = if (todo.volunteerUserIds.orEmpty().contains(uid)) {
            FieldValue.arrayRemove(uid)
        } else {
            FieldValue.arrayUnion(uid)
        }
        val todoId = todo.id ?: throw IllegalArgumentException("Required value was null.")
        FirebaseFirestore.getInstance()
            .collection("groups")
            .document(groupId)
            .collection("todos")
            .document(todoId)
            .update("volunteerUserIds", operation)
            .await()
    } catch (error: Exception) {
        _error.value = error.message
    }
}
