package com.garvetor.android.data.service

import com.google.firebase.Timestamp
import com.garvetor.android.data.model.TodoListNotification
import com.garvetor.android.data.model.TodoNotificationTask

class ChatDatabaseService {

    // Builds a TodoListNotification from a raw todo-list map, coercing each field to its
    // expected type and falling back to defaults where needed.
    private fun parseTodoListNotification(todoData: Map<String, Any?>?): TodoListNotification? {
        // A null map yields no notification rather than one built from defaults.
        if (todoData == null) return null
        return TodoListNotification(
            title = todoData["title"] as? String ?: "",
            createdBy = todoData["createdBy"] as? String ?: "",
            createdByName = todoData["createdByName"] as? String ?: "",
            createdAt = todoData["createdAt"] as? Timestamp ?: Timestamp.now(),
            todoCount = (todoData["todoCount"] as? Number)?.toInt()
                ?: (todoData["tasks"] as? List<*>)?.size
                ?: 0,
            preview = todoData["preview"] as? String,
            deadline = todoData["deadline"] as? Timestamp,
            assignmentMode = todoData["assignmentMode"] as? String,
            todoIds = (todoData["todoIds"] as? List<*>)?.mapNotNull { it as? String },
            tasks = (todoData["tasks"] as? List<*>)?.mapNotNull { taskObj ->
                val task = taskObj as? Map<String, Any?> ?: return@mapNotNull null
                // Non-map task entries are skipped above. A missing assignmentMode means
                // "volunteer" and a missing isCompleted means false.
                TodoNotificationTask(
                    id = task["id"] as? String,
                    title = task["title"] as? String ?: "",
                    assignmentMode = task["assignmentMode"] as? String ?: "volunteer",
                    assignedUserId = task["assignedUserId"] as? String,
                    assignedUserName = task["assignedUserName"] as? String,
                    volunteerUserIds = (task["volunteerUserIds"] as? List<*>)?.mapNotNull { it as? String },
                    deadline = task["deadline"] as? Timestamp,
                    isCompleted = task["isCompleted"] as? Boolean ?: false
                )
            },
            assignedTo = todoData["assignedTo"] as? String,
            assignedToName = todoData["assignedToName"] as? String,
            volunteerIds = (todoData["volunteerIds"] as? List<*>)?.mapNotNull { it as? String },
            completed = todoData["completed"] as? Boolean,
            completedAt = todoData["completedAt"] as? Timestamp
        )
    }
}
