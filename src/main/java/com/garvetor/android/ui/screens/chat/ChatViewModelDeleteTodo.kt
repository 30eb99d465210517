package com.garvetor.android.ui.screens.chat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.garvetor.android.data.model.TodoItem
import kotlinx.coroutines.tasks.await

internal suspend fun ChatViewModel.deleteTodo(todo: TodoItem, groupId: String) {
    try {
        val uid = requireNotNull(FirebaseAuth.getInstance().currentUser?.uid)
        // An unknown group or a missing admin list counts as not being an admin.
        val isAllowed = todo.createdBy == uid || _groups.value.find { it.id == groupId }?.adminIds?.contains(uid) == true
        require(isAllowed)
        val db = FirebaseFirestore.getInstance()
        db.collection("groups").document(groupId).collection("todos")
            .document(requireNotNull(todo.id)).delete().await()
    } catch (e: Exception) {
        _error.value = e.message
    }
}
