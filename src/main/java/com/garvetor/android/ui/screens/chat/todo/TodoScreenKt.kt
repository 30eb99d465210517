package com.garvetor.android.ui.screens.chat.todo

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.garvetor.android.data.model.TodoItem
import com.garvetor.android.ui.screens.chat.ChatViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodoScreen(
    groupId: String,
    groupName: String,
    onBackClick: () -> Unit,
    viewModel: ChatViewModel = viewModel()
) {
    val todos by viewModel.todos.collectAsState()
    val members by viewModel.groupMembers.collectAsState()
    val groups by viewModel.groups.collectAsState()
    val settings by viewModel.todoSettings.collectAsState()
    val error by viewModel.error.collectAsState()
    val working by viewModel.isWorking.collectAsState()
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    val group = groups.firstOrNull { it.id == groupId }
    // This is false while the group is missing from `groups`, so the settings action stays hidden
    // until the groups list includes it.
    val isAdmin = group?.adminIds?.contains(uid) == true

    var showAddDialog by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    /** Item for which the reassign dialog is open, or null. */
    var editAssignment by remember { mutableStateOf<TodoItem?>(null) }
    /** 0 = All, 1 = Active, 2 = Completed, 3 = Overdue. */
    var filter by remember { mutableIntStateOf(0) }

    // Filter values: 1 keeps open items, 2 completed, 3 open and past deadline, any other value
    // keeps all.
    val filteredTodos = todos.filter { todo ->
        when (filter) {
            1 -> !todo.isCompleted
            2 -> todo.isCompleted
            // Items with no deadline are never overdue. The list is refiltered only on
            // recomposition, so an item passing its deadline moves into Overdue only once
            // something else recomposes.
            3 -> !todo.isCompleted && todo.deadline?.let { it < Timestamp.now() } == true
            else -> true
        }
    }

    if (showSettings) {
        AlertDialog(
            onDismissRequest = { showSettings = false },
            confirmButton = {
                TextButton(onClick = { showSettings = false }) {
                    // Done only closes the dialog. Each change has already been sent through
                    // updateTodoSettings as it was made.
                    Text("Done")
                }
            },
            title = { Text("TODO settings") },
            text = {
                TodoSettingsContent(
                    current = settings,
                    onChange = { newSettings ->
                        viewModel.updateTodoSettings(groupId, newSettings)
                    }
                )
            }
        )
    }

    editAssignment?.let { todo ->
        AlertDialog(
            onDismissRequest = { editAssignment = null },
            confirmButton = {
                TextButton(onClick = { editAssignment = null }) {
                    // Cancel only closes the dialog. A reassignment is written only through
                    // onSave.
                    Text("Cancel")
                }
            },
            title = { Text("Reassign task") },
            text = {
                EditAssignmentContent(
                    todo = todo,
                    members = members,
                    onSave = { assignedTo, responsibleUser ->
                        viewModel.updateTodoAssignment(groupId, todo.id, assignedTo, responsibleUser)
                        editAssignment = null
                    }
                )
            }
        )
    }

    // Keyed on groupId, so listening restarts when the screen is reused for another group.
    LaunchedEffect(groupId) { viewModel.listenToTodos(groupId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(groupName) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (isAdmin) {
                        // Only admins get the settings action, while the add button below is shown
                        // to every member.
                        IconButton(onClick = { showSettings = true }) {
                            Icon(Icons.Default.Settings, "TODO settings")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = MaterialTheme.colorScheme.primary
                )
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAddDialog = true }) {
                Icon(Icons.Default.Add, contentDescription = "Add task")
            }
        }
    ) { innerPadding ->
        TodoListContent(
            todos = filteredTodos, uid = uid, isAdmin = isAdmin,
            error = error, filter = filter, onFilterChange = { filter = it },
            onEdit = { editAssignment = it },
            modifier = Modifier.padding(innerPadding)
        )
    }

    // Confirm closes the dialog right after calling addTodoItem without waiting for its outcome.
    // Failures can only show through `error` in the list.
    if (showAddDialog) {
        AddTodoDialog(
            onDismiss = { showAddDialog = false },
            members = members,
            working = working,
            defaultAssignmentMode = settings.defaultAssignmentMode,
            onConfirm = { title, responsibleUser, deadline ->
                viewModel.addTodoItem(groupId, title, responsibleUser, deadline)
                showAddDialog = false
            }
        )
    }
}
