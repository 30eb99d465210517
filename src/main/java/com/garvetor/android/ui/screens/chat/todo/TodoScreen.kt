package com.garvetor.android.ui.screens.chat.todo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.garvetor.android.ui.components.AppEmptyState
import com.garvetor.android.ui.screens.chat.ChatViewModel

// The TodoTabContent composable shows the group's todo list or an empty state
// and starts listening for todos of the given group.
@Composable
fun TodoTabContent(
    groupId: String,
    viewModel: ChatViewModel = viewModel()
) {
    // Recomposes whenever the view model publishes a new list.
    val todos by viewModel.todos.collectAsState()

    // Keyed on groupId so the listener starts once per group instead of on every recomposition,
    // and starts again when the group changes.
    LaunchedEffect(groupId) {
        viewModel.listenToTodos(groupId)
    }

    // An empty list shows the hint instead of a blank column.
    if (todos.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            AppEmptyState(
                icon = Icons.Default.AssignmentTurnedIn,
                title = "Gemeinsam Aufgaben erledigen",
                description = "Neue Aufgaben erscheinen hier. Ihr könnt sie zuweisen oder freiwillig übernehmen."
            )
        }
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Each row's completion callback captures the current groupId and that row's id, so
            // marking done targets the group being shown.
            items(todos) { todo ->
                TodoItemView(
                    todo = todo,
                    onComplete = { 
                        viewModel.markTodoAsDone(groupId, todo.id) 
                    }
                )
            }
        }
    }
}
