package com.garvetor.android.ui.screens.chat.todo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.garvetor.android.data.model.TodoItem
import com.garvetor.android.data.model.UserProfile
import com.garvetor.android.ui.screens.chat.ChatViewModel
import com.garvetor.android.ui.theme.Primary
import java.text.DateFormat

@OptIn(
    markerClass = arrayOf(ExperimentalMaterial3Api::class)
)
@Composable
fun TodoScreen(
    viewModel: ChatViewModel,
    groupId: String,
    onBack: () -> Unit
) {
    val todos by viewModel.todos.collectAsState()
    // Plain remember keeps the chosen tab and dialog flag only while composed; they reset on
    // configuration change.
    val selectedTab = remember { mutableIntStateOf(0) }
    val showAddDialog = remember { mutableStateOf(false) }
    val isAdmin by viewModel.isCurrentUserAdmin.collectAsState()
    val editAssignment = remember { mutableStateOf<TodoItem?>(null) }
    val tabs = listOf("Offen", "Erledigt")
    // With no signed-in user this falls back to an empty string, so the ownership check below
    // needs no null handling.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
    // Tab 0 shows only open items and tab 1 only completed ones; the filter reruns on every
    // recomposition.
    val filteredTodos = todos.filter { if (selectedTab.intValue == 0) !it.isCompleted else it.isCompleted }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("To-Dos") },
                navigationIcon = { IconButton(onClick = { onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } }
            )
        },
        floatingActionButton = { FloatingActionButton(onClick = { showAddDialog.value = true }) { Icon(Icons.Default.Add, contentDescription = null) } }
    ) { innerPadding ->
        Column(Modifier.fillMaxSize().padding(innerPadding)) {
            TabRow(selectedTabIndex = selectedTab.intValue) { tabs.forEachIndexed { index, title -> Tab(selected = selectedTab.intValue == index, onClick = { selectedTab.intValue = index }, text = { Text(title) }) } }
            LazyColumn {
                todoListItems(filteredTodos, viewModel, groupId, isAdmin, uid, editAssignment)
            }
        }
    }
    if (showAddDialog.value) {
        // Dismiss closes the dialog at once, while add closes it only when addTodo invokes its
        // callback, so the dialog stays open until then.
        AddTodoDialog(viewModel, groupId, onDismiss = { hideAddDialogAction(showAddDialog) }, onAdd = { title, assigned, deadline ->
            addTodoAction(viewModel, groupId, showAddDialog, title, assigned, deadline)
        })
    }
}

private fun LazyListScope.todoListItems(visibleTodos: List<TodoItem>, viewModel: ChatViewModel, groupId: String, isAdmin: Boolean, uid: String, editAssignment: MutableState<TodoItem?>) {
    items(visibleTodos) { todo ->
        val canEdit = isAdmin || (todo.assignedUserId == uid && !todo.isCompleted) 
        TodoItemRow(todo = todo, onToggle = {
            if (canEdit) viewModel.toggleTodo(groupId, todo) 
        }, onVolunteer = {
            viewModel.volunteerForTodo(groupId, todo)
        })
    }
}

private fun hideAddDialogAction(showAddDialog: MutableState<Boolean>) {
    showAddDialog.value = false
}

private fun addTodoAction(viewModel: ChatViewModel, groupId: String, showAddDialog: MutableState<Boolean>, title: String, assigned: UserProfile?, deadline: Timestamp?) {
    viewModel.addTodo(groupId, title, assigned, deadline) {
        hideAddDialogAfterAdd(showAddDialog)
    }
}

private fun hideAddDialogAfterAdd(showAddDialog: MutableState<Boolean>) {
    showAddDialog.value = false
}

@Composable
fun TodoItemRow(todo: TodoItem, onToggle: () -> Unit, onVolunteer: () -> Unit = {}) {
    // The whole row is the tap target for toggling.
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(if (todo.isCompleted) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked, contentDescription = null, modifier = Modifier.size(24.dp), tint = if (todo.isCompleted) Color(0xFF4CAF50) else MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(16.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(text = todo.title, style = MaterialTheme.typography.bodyLarge, color = if (todo.isCompleted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface, textDecoration = if (todo.isCompleted) TextDecoration.LineThrough else null)
            // The deadline line is shown only when a deadline is set, formatted with the device's
            // default locale.
            todo.deadline?.let { Text("Fällig: ${DateFormat.getDateInstance().format(it.toDate())}", style = MaterialTheme.typography.bodySmall) }
            // The volunteer button appears only for open items in "volunteer" mode; its label
            // depends on whether the current user is the assignee.
            if (todo.assignmentMode == "volunteer" && !todo.isCompleted) {
                val currentUser = FirebaseAuth.getInstance().currentUser
                val isVolunteer = todo.assignedUserId != null && todo.assignedUserId == currentUser?.uid
                TextButton(onClick = onVolunteer) {
                    if (isVolunteer) Text("Von dir übernommen")
                    else Text("Ich übernehme diese Aufgabe")
                }
            }
            // No assignment line is shown when the name is null or blank.
            todo.assignedUserName?.let {
                if (!it.isNullOrBlank()) Text("Zugeordnet: ${todo.assignedUserName}", style = MaterialTheme.typography.bodySmall, color = Primary)
            }
        }
    }
}
