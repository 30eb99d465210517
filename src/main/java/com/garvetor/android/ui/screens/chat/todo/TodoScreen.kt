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
import com.garvetor.android.ui.screens.chat.deleteTodo
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.garvetor.android.data.model.TodoItem
import com.garvetor.android.data.model.UserProfile
import com.garvetor.android.ui.theme.Primary
import java.text.DateFormat
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import java.util.Calendar
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.setValue
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ListItem
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.garvetor.android.data.model.TodoListSettings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.platform.LocalContext

// The TodoTabContent composable shows the group's todo list or an empty state
// and starts listening for todos of the given group.
@Composable
fun TodoTabContent(
    groupId: String,
    viewModel: ChatViewModel = viewModel()
) {
    val todos by viewModel.todos.collectAsState()

    // Keyed on groupId, so listenToTodos runs on first composition and again only when groupId
    // changes, not on every recomposition.
    LaunchedEffect(groupId) {
        viewModel.listenToTodos(groupId)
    }

    // Any empty collected list shows the empty state, including whatever initial value the flow
    // holds before its first real emission.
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
            // No key is given to items, so rows are tracked by their position in the list.
            items(todos) { todo ->
                TodoItemView(
                    todo = todo,
                    onComplete = { 
                        viewModel.markTodoAsDone(groupId, todo.id) 
                    },
                    onVolunteer = { viewModel.volunteerForTodo(groupId, todo) }
                )
            }
        }
    }
}

@Composable
private fun TodoItemView(todo: TodoItem, onComplete: () -> Unit, onVolunteer: () -> Unit) =
    TodoItemRow(todo, onToggle = onComplete, onVolunteer = onVolunteer)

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
    val selectedTab = remember { mutableIntStateOf(0) }
    val showAddDialog = remember { mutableStateOf(false) }
    val isAdmin by viewModel.isCurrentUserAdmin.collectAsState()
    val editAssignment = remember { mutableStateOf<TodoItem?>(null) }
    val tabs = listOf("Offen", "Erledigt")
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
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
                // Runs as an extension inside the LazyColumn content lambda, which supplies the
                // LazyListScope receiver.
                todoListItems(filteredTodos, viewModel, groupId, isAdmin, uid, editAssignment)
            }
        }
    }
    // The dialog is composed only while the flag is true; both dismiss and add end by setting it
    // back to false.
    if (showAddDialog.value) {
        // groupMembers is collected inside the if, so that collection is active only while the
        // dialog is showing; working and defaultMode keep AddTodoDialog's defaults of false and
        // "volunteer".
        AddTodoDialog(members = viewModel.groupMembers.collectAsState().value, onDismiss = { hideAddDialogAction(showAddDialog) }, onAdd = { title, assigned, deadline ->
            addTodoAction(viewModel, groupId, showAddDialog, title, assigned, deadline)
        })
    }
}

private fun LazyListScope.todoListItems(visibleTodos: List<TodoItem>, viewModel: ChatViewModel, groupId: String, isAdmin: Boolean, uid: String, editAssignment: MutableState<TodoItem?>) {
    items(visibleTodos) { todo ->
        val canEdit = isAdmin || (todo.assignedUserId == uid && !todo.isCompleted) 
        // Only the toggle depends on canEdit; the volunteer action is passed to every row.
        TodoItemRow(todo = todo, onToggle = {
            if (canEdit) viewModel.toggleTodo(groupId, todo) 
        }, onVolunteer = {
            viewModel.volunteerForTodo(groupId, todo)
        })
    }
}

private fun buildTodoList(visibleTodos: List<TodoItem>, viewModel: ChatViewModel, groupId: String, isAdmin: Boolean, uid: String, editAssignment: MutableState<TodoItem?>, scope: LazyListScope) =
    scope.todoListItems(visibleTodos, viewModel, groupId, isAdmin, uid, editAssignment)

private fun hideAddDialogAction(showAddDialog: MutableState<Boolean>) {
    showAddDialog.value = false
}

/**
 * The dialog does not close straight away here; it closes only when addTodo invokes the trailing
 * callback, so it stays open until then.
 */
private fun addTodoAction(viewModel: ChatViewModel, groupId: String, showAddDialog: MutableState<Boolean>, title: String, assigned: UserProfile?, deadline: Timestamp?) {
    viewModel.addTodo(groupId, title, assigned, deadline) {
        hideAddDialogAfterAdd(showAddDialog)
    }
}

private fun hideAddDialogAfterAdd(showAddDialog: MutableState<Boolean>) {
    showAddDialog.value = false
}

/**
 * Shared row for both screens: the whole row is clickable and calls onToggle, and onVolunteer
 * defaults to a no-op for callers without a volunteer action.
 */
@Composable
fun TodoItemRow(todo: TodoItem, onToggle: () -> Unit, onVolunteer: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(if (todo.isCompleted) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked, contentDescription = null, modifier = Modifier.size(24.dp), tint = if (todo.isCompleted) Color(0xFF4CAF50) else MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(16.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            // Completed titles are dimmed and struck through; open titles use onSurface with no
            // decoration.
            Text(text = todo.title, style = MaterialTheme.typography.bodyLarge, color = if (todo.isCompleted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface, textDecoration = if (todo.isCompleted) TextDecoration.LineThrough else null)
            // Shows the date only, in the device locale's default date style, and nothing when
            // deadline is null.
            todo.deadline?.let { Text("Fällig: ${DateFormat.getDateInstance().format(it.toDate())}", style = MaterialTheme.typography.bodySmall) }
            if (todo.assignmentMode == "volunteer" && !todo.isCompleted) {
                // A null volunteer list is treated as empty, and a null uid when nobody is signed
                // in matches no entry, so the button then shows the take-over text.
                val isVolunteer = FirebaseAuth.getInstance().currentUser?.uid in todo.volunteerUserIds.orEmpty()
                TextButton(onClick = onVolunteer) {
                    if (isVolunteer) Text("Von dir übernommen")
                    else Text("Ich übernehme diese Aufgabe")
                }
            }
            // Prints the assignee only when the name is non-null and not blank; a blank name
            // prints nothing.
            todo.assignedUserName?.let {
                if (!it.isNullOrBlank()) Text("Zugeordnet: ${todo.assignedUserName}", style = MaterialTheme.typography.bodySmall, color = Primary)
            }
        }
    }
}

/**
 * Form body that writes straight into the caller's MutableState holders, so the owner of those
 * holders reads the values when the form is confirmed.
 */
@Composable
private fun AddTodoDialogContent(
    context: Context,
    titleState: MutableState<String>,
    showMembersState: MutableState<Boolean>,
    assignedState: MutableState<UserProfile?>,
    directState: MutableState<Boolean>,
    members: List<UserProfile>,
    deadlineState: MutableState<Timestamp?>
) {
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        OutlinedTextField(
            value = titleState.value,
            onValueChange = { titleState.value = it },
            placeholder = { Text("Was muss erledigt werden?") },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        )

        // Assignment dropdown
        Box {
            TextButton(onClick = { showMembersState.value = true }) {
                // Label precedence: the chosen member's name comes first; with no member it is
                // "Person auswählen" in direct mode and the volunteer text otherwise.
                val label = assignedState.value?.fullName ?: if (directState.value) "Person auswählen" else "Freiwillige Übernahme"
                Text(label)
            }
            DropdownMenu(expanded = showMembersState.value, onDismissRequest = { showMembersState.value = false }) {
                // Both of the first two entries clear the member; this one also leaves direct
                // mode.
                DropdownMenuItem(text = { Text("Freiwillige Übernahme") }, onClick = { assignedState.value = null; directState.value = false; showMembersState.value = false })
                // Sets direct mode with no member yet, which confirmButton treats as incomplete.
                DropdownMenuItem(text = { Text("Direkte Zuweisung") }, onClick = { directState.value = true; assignedState.value = null; showMembersState.value = false })
                HorizontalDivider()
                // Picking a member sets both the assignee and direct mode.
                members.forEach { profile ->
                    DropdownMenuItem(
                        text = { Text(profile.fullName) },
                        onClick = { assignedState.value = profile; directState.value = true; showMembersState.value = false }
                    )
                }
            }
        }

        // Deadline picker button
        TextButton(onClick = {
            val cal = deadlineState.value?.toDate()?.let {
                // The pickers start from the current deadline if one is set, otherwise from now.
                // The date picker then opens a 24-hour time picker preset to that hour and minute
                // 0, and the result uses the picked date, hour and minute with seconds set to 0.
                java.util.Calendar.getInstance().also { c -> c.time = it }
            } ?: java.util.Calendar.getInstance()
            DatePickerDialog(context,
                { _, y, m, d -> TimePickerDialog(context,
                    { _, h, mi ->
                        deadlineState.value = java.util.Calendar.getInstance().apply {
                            set(y, m, d, h, mi, 0)
                        }.time.let { Timestamp(it) }
                    },
                    cal.get(java.util.Calendar.HOUR_OF_DAY), 0, true
                ).show() },
                cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH),
                cal.get(java.util.Calendar.DAY_OF_MONTH)
            ).show()
        }) {
            // Read once, so the null check and the formatting use the same value.
            val dl = deadlineState.value
            // Fixed German pattern with a two-digit year; for example, the 5th of March at 9:07
            // shows as "05.03.yy 09:07" with that year's last two digits.
            Text(if (dl != null) "Fällig: ${SimpleDateFormat("dd.MM.yy HH:mm", Locale.GERMANY).format(dl.toDate())}" else "+ Fälligkeitsdatum")
        }
        // The clear button shows only while a deadline is set, and tapping it sets the value back
        // to null.
        if (deadlineState.value != null) {
            TextButton(onClick = { deadlineState.value = null }) { Text("✕ Kein Datum") }
        }
    }
}

// Helpers of the add-to-do dialog: the member menu, the deadline picker and label, and the
// confirm and cancel buttons.

@Composable
private fun ColumnScope.addMemberMenuItems(
    members: List<UserProfile>,
    assigned: MutableState<UserProfile?>,
    direct: MutableState<Boolean>,
    showMembers: MutableState<Boolean>,
) {
    // This entry clears the assignee and leaves direct mode; it differs from the member entries
    // only in those two values.
    DropdownMenuItem(
        text = { Text("— Nur für mich") },
        onClick = {
            assigned.value = null
            direct.value = false
            showMembers.value = false
        },
    )
    // Each member entry assigns that member and turns on direct mode, then closes the menu.
    members.forEach { m ->
        androidx.compose.material3.DropdownMenuItem(
            text = { Text(m.fullName) },
            onClick = {
                assigned.value = m; direct.value = true
                showMembers.value = false
            },
        )
    }
}

/**
 * Always starts at today's date, whatever deadline is already set.
 */
private fun showDeadlinePicker(context: Context, deadline: MutableState<Timestamp?>) {
    val cal = Calendar.getInstance()
    // Only a date dialog opens here; the month from DatePickerDialog is already zero-based like
    // Calendar's, so m is passed to set unchanged.
    DatePickerDialog(context, { _, y, m, d ->
        // The deadline is the end of the picked day.
        deadline.value =
            Timestamp(Calendar.getInstance().apply { set(y, m, d, 23, 59, 0); set(Calendar.MILLISECOND, 0) }.time)
    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
}

@Composable
private fun RowScope.deadlineLabel(deadline: MutableState<Timestamp?>) {
    // Uses the locale's default date style, or a prompt when no deadline is set.
    Text(deadline.value?.toDate()?.let {
        "Fällig: ${DateFormat.getDateInstance().format(it)}"
    } ?: "Fälligkeit festlegen")
}

/**
 * Clearing sets the holder to null, which makes deadlineLabel show its prompt.
 */
private fun clearDeadline(deadline: MutableState<Timestamp?>) { deadline.value = null }

@Composable
private fun confirmButton(
    onAdd: (title: String, assignedTo: UserProfile?, deadline: Timestamp?) -> Unit,
    working: Boolean,
    title: MutableState<String>,
    assigned: MutableState<UserProfile?>,
    deadline: MutableState<Timestamp?>,
    direct: MutableState<Boolean>,
) {
    // Keyed only on onAdd: the lambda holds the state objects, not their values, so the values
    // are read at click time and later edits need no new lambda. The blank
    // check is repeated so a blank title never reaches onAdd.
    val addClick = remember(onAdd) {
        { if (title.value.isNotBlank()) onAdd(title.value, assigned.value, deadline.value) }
    }
    // Enabled only when the title is not blank, no work is running, and in direct mode a member is
    // chosen. For example, direct true with assigned null leaves the button disabled.
    TextButton(
        enabled = title.value.isNotBlank() && !working && (!direct.value || assigned.value != null),
        onClick = addClick,
    ) { Text("Hinzufügen") }
}

@Composable
private fun cancelButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Abbrechen") }
}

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
    // Nullable here, unlike the other screen; a null uid gives isAdmin false below.
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    // Null until the collected groups list contains this groupId.
    val group = groups.firstOrNull { it.id == groupId }
    // The comparison with true turns a missing group or adminIds into false, so admin controls
    // stay hidden until the group is loaded.
    val isAdmin = group?.adminIds?.contains(uid) == true

    var showAddDialog by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    /** Item for which the reassign dialog is open, or null. */
    var editAssignment by remember { mutableStateOf<TodoItem?>(null) }
    /** 0 = All, 1 = Active, 2 = Completed, 3 = Overdue. */
    var filter by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Recomputed on every recomposition from the tab index kept in filter.
    val filteredTodos = todos.filter { todo ->
        when (filter) {
            1 -> !todo.isCompleted
            2 -> todo.isCompleted
            3 -> !todo.isCompleted && todo.deadline?.let { it < Timestamp.now() } == true
            else -> true
        }
    }

    if (showSettings) {
        AlertDialog(
            onDismissRequest = { showSettings = false },
            confirmButton = {
                TextButton(onClick = { showSettings = false }) {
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
                    Text("Cancel")
                }
            },
            title = { Text("Reassign task") },
            text = {
                EditAssignmentContent(
                    todo = todo,
                    members = members,
                    onSave = { responsibleUser ->
                        viewModel.updateTodoAssignment(groupId, todo, responsibleUser) {}
                        editAssignment = null
                    }
                )
            }
        )
    }

    // Listening restarts only when groupId changes; effects run after composition, so its place
    // after the dialogs does not change when it starts.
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
                        // The settings action is composed only for admins.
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
            onDelete = { scope.launch { viewModel.deleteTodo(it, groupId) } },
            onToggle = { viewModel.toggleTodo(groupId, it) }, onVolunteer = { viewModel.volunteerTodo(groupId, it) },
            modifier = Modifier.padding(innerPadding)
        )
    }

    // onAdd closes the dialog right after calling addTodoItem, without waiting for it to finish.
    // While the dialog is open, working disables its confirm button.
    if (showAddDialog) {
        AddTodoDialog(
            onDismiss = { showAddDialog = false },
            members = members,
            working = working,
            defaultMode = settings.defaultAssignmentMode,
            onAdd = { title, responsibleUser, deadline ->
                viewModel.addTodoItem(groupId, title, responsibleUser, deadline)
                showAddDialog = false
            }
        )
    }
}

// The list of the fuller screen: the error, the filter tabs (0 all, 1 open, 2 done, 3 overdue)
// and the rows already filtered by the caller, so the tabs stay when a filter leaves none.
@Composable
fun TodoListContent(
    todos: List<TodoItem>,
    uid: String?,
    isAdmin: Boolean,
    error: String?,
    filter: Int,
    onFilterChange: (Int) -> Unit,
    onEdit: (TodoItem) -> Unit,
    onDelete: (TodoItem) -> Unit,
    onToggle: (TodoItem) -> Unit,
    onVolunteer: (TodoItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // The error line sits above the tabs and takes space only when error is non-null.
    Column(modifier.fillMaxSize()) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Four tabs, and each tab's index is the filter value set by onFilterChange.
        ScrollableTabRow(selectedTabIndex = filter) {
            listOf("Alle", "Offen", "Erledigt", "Überfällig").forEachIndexed { i, title ->
                Tab(selected = filter == i, onClick = { onFilterChange(i) }, text = { Text(title) })
            }
        }
        LazyColumn {
            // Rows are the caller's already-filtered list; a filter with no matches leaves the
            // tabs and an empty list.
            items(todos) { todo ->
                TodoItemRow(todo, onToggle = { onToggle(todo) }, onVolunteer = { onVolunteer(todo) })
                // Admins and the task's creator may reassign and delete it, as updateTodoAssignment
                // and deleteTodo allow.
                if (isAdmin || todo.createdBy == uid) {
                    Row {
                        TextButton(onClick = { onEdit(todo) }) { Text("Neu zuweisen") }
                        TextButton(onClick = { onDelete(todo) }) { Text("Löschen") }
                    }
                }
            }
        }
    }
}

// Each change goes out at once through onChange; the dialog's Done only closes it.
@Composable
private fun TodoSettingsContent(current: TodoListSettings, onChange: (TodoListSettings) -> Unit) {
    // Every change builds a copy of current, so the switches show the old value until the settings
    // flow emits the updated object.
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Mitglieder dürfen Aufgaben anlegen", Modifier.weight(1f))
            // Only allowMembersToCreate changes in the copy; every other field of current is kept.
            Switch(checked = current.allowMembersToCreate, onCheckedChange = { onChange(current.copy(allowMembersToCreate = it)) })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Neue Aufgaben direkt zuweisen", Modifier.weight(1f))
            // On means defaultAssignmentMode is exactly "direct"; any other stored value shows
            // off. Toggling always writes either "direct" or "volunteer".
            Switch(
                checked = current.defaultAssignmentMode == "direct",
                onCheckedChange = { onChange(current.copy(defaultAssignmentMode = if (it) "direct" else "volunteer")) }
            )
        }
    }
}

// A task has one assignee: a member, or nobody so that volunteers take it.
@Composable
private fun EditAssignmentContent(todo: TodoItem, members: List<UserProfile>, onSave: (UserProfile?) -> Unit) {
    Column {
        // Saving null removes the assignee so that the task waits for volunteers.
        TextButton(onClick = { onSave(null) }) { Text("Freiwillige gesucht") }
        members.forEach { member ->
            TextButton(onClick = { onSave(member) }) {
                // The current assignee is shown in bold, matched by member id.
                Text(member.fullName, fontWeight = if (member.id == todo.assignedUserId) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}

/**
 * Reads through the shared holder, so every caller sees the screen's current value.
 */
private fun editAssignmentOf(editAssignment: MutableState<TodoItem?>): TodoItem? =
    editAssignment.value

/**
 * Writing null closes the assignment dialog wherever it is driven by this holder.
 */
private fun setEditAssignment(editAssignment: MutableState<TodoItem?>, item: TodoItem?) {
    editAssignment.value = item
}

// ── Assignment Member List ────────────────────────────────────────────────────

// Member list of the assignment dialog: first an entry that clears the assignment, then one row per member.
@Composable
private fun AssignmentMemberList(
    viewModel: ChatViewModel,
    groupId: String,
    todo: TodoItem,
    members: State<List<UserProfile>>,
    editAssignment: MutableState<TodoItem?>
) {
    // A fixed remove entry comes first, then one item per member.
    LazyColumn {
        item {
            TextButton(onClick = {
                viewModel.updateTodoAssignment(groupId, todo, null) {
                    setEditAssignment(editAssignment, null)
                }
            }) {
                Text("Zuweisung entfernen")
            }
        }

        // checked is true when this member is the one recorded in completedBy; those names turn
        // from semibold to normal and get a tick.
        items(members.value) { member ->
            val checked = todo.completedBy == member.id
            // Read once per row, so the label, the colour and the assignment in the trailing
            // button all come from the same snapshot.
            val assignedTo = todo.assignedUserId

            // A task has one assignee: tapping a member assigns them in place of any other, tapping
            // the assignee removes them. Its callback is empty, so the dialog stays open for
            // further changes.
            ListItem(
                headlineContent = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Weight is inverted from what checked suggests: members who completed the
                        // task are shown normal, all others semibold.
                        Text(
                            member.fullName,
                            fontWeight = if (checked) FontWeight.Normal else FontWeight.SemiBold
                        )
                        if (checked) {
                            Spacer(Modifier.width(4.dp))
                            Text(
                                "✓",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.secondary
                            )
                        }
                        // Marked when the member is the assignee; the trailing button then shows
                        // "Entfernen" in the error colour and saves null.
                        if (assignedTo == member.id) {
                            Spacer(Modifier.width(4.dp))
                            Text(
                                "zugewiesen",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                },
                trailingContent = {
                    val isAssigned = assignedTo == member.id
                    val assignLabel = if (isAssigned) "Entfernen" else "Zuweisen"
                    val assignColor = if (isAssigned)
                        MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                    TextButton(onClick = {
                        viewModel.updateTodoAssignment(groupId, todo, if (isAssigned) null else member) {}
                    }) { Text(assignLabel, color = assignColor) }
                }
            )
        }
    }
}

// Closes the assignment dialog without changing anything.
@Composable
private fun TodoAssignmentDismissButton(editAssignment: MutableState<TodoItem?>) {
    // Clears the shared holder, which hides any dialog keyed on it.
    TextButton(onClick = { setEditAssignment(editAssignment, null) }) {
        Text("Schließen")
    }
}

/**
 * Reads the shared dialog flag.
 */
private fun showAddDialogOf(showAddDialog: MutableState<Boolean>): Boolean =
    showAddDialog.value

/**
 * Writes the shared flag that decides whether the add dialog is composed.
 */
private fun setAddDialogShown(showAddDialog: MutableState<Boolean>, value: Boolean) {
    showAddDialog.value = value
}

// ── Todo Top Bar ──────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TodoTopBar(
    groupName: String,
    onBackClick: () -> Unit,
    isAdmin: Boolean,
    showSettings: MutableState<Boolean>
) {
    // The title is the group name with a fixed prefix in bold.
    TopAppBar(
        title = { Text("Aufgaben: $groupName", fontWeight = FontWeight.Bold) },
        navigationIcon = { IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
        actions = {
            if (isAdmin) {
                // Sets the caller's settings flag through the holder, so the owner of the flag
                // shows the dialog.
                IconButton(onClick = { showSettings.value = true }) { Icon(Icons.Filled.Settings, "Einstellungen") }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
    )
}

// ── Todo Add Button ───────────────────────────────────────────────────────────

@Composable
private fun TodoAddButton(
    isAdmin: Boolean,
    settings: State<TodoListSettings>,
    showAddDialog: MutableState<Boolean>
) {
    // Admins can always add; members only when the group's settings have allowMembersToCreate set
    // to true. Otherwise no button is composed at all.
    val canAdd = isAdmin || settings.value.allowMembersToCreate
    if (canAdd) {
        // Opens the add dialog through the shared flag.
        FloatingActionButton(
            onClick = { setAddDialogShown(showAddDialog, true) },
            shape = CircleShape,
            containerColor = Primary,
            contentColor = MaterialTheme.colorScheme.onPrimary
        ) { Icon(Icons.Filled.Add, "Aufgabe hinzufügen") }
    }
}

// Content area of the todo screen: the error text, the empty-state view, the
// filter tabs and the scrolling list of todos.
@Composable
private fun TodoScreenContent(
  padding: PaddingValues,
  todos: State<List<TodoItem>>,
  visibleTodos: List<TodoItem>,
  error: State<String?>,
  filter: MutableIntState,
  isAdmin: Boolean,
  uid: String,
  groupId: String,
  viewModel: ChatViewModel,
  editAssignment: MutableState<TodoItem?>,
) {
  // A Box stacks its children, so the error text is drawn over the top of the tab row or the empty
  // state, not above them.
  Box(modifier = Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background)) {
    if (error.value != null) {
      Text(
        text = error.value ?: "",
        color = MaterialTheme.colorScheme.error,
      )
    }
    // The empty state depends on the unfiltered list, so a filter with no matches still shows the
    // tabs and an empty list.
    if (todos.value.isEmpty()) {
      Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AppEmptyState(
          icon = Icons.Default.AssignmentTurnedIn,
          title = "Gemeinsam Aufgaben erledigen",
          description = "Neue Aufgaben erscheinen hier. Ihr könnt sie zuweisen oder freiwillig übernehmen.",
        )
      }
    } else {
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val tabs = listOf("Alle", "Offen", "Erledigt", "Überfällig")
        ScrollableTabRow(selectedTabIndex = filter.intValue) {
          tabs.forEachIndexed { i, title ->
            Tab(selected = filter.intValue == i, onClick = { filter.intValue = i }, text = { Text(title) })
          }
        }
        // Rebuilt when the list, view model, group, admin flag or uid change. editAssignment is
        // not a key, so the lambda keeps the holder object it was first built with.
        val buildContent = remember(visibleTodos, viewModel, groupId, isAdmin, uid) {
          { scope: LazyListScope ->
            buildTodoList(visibleTodos, viewModel, groupId, isAdmin, uid, editAssignment, scope)
          }
        }
        // The remembered lambda is passed as the content, which avoids a new lambda on each
        // recomposition when none of its keys change.
        LazyColumn(modifier = Modifier.fillMaxSize(), content = buildContent)
      }
    }
  }
}

// Label of the volunteer button in a todo row: lets the user take over the task or withdraw.
@Composable
private fun RowScope.TodoItemRowButtonText(todo: TodoItem, uid: String) {
    // A null volunteer list counts as empty, so the label then offers to take the task over.
    Text(
        if ((todo.volunteerUserIds ?: emptyList()).contains(uid))
            "\u00DCbernahme zur\u00FCcknehmen"
        else
            "Aufgabe \u00FCbernehmen",
    )
}

/**
 * All form state is held in remember inside the dialog, so it starts fresh each time the dialog
 * enters composition and is lost when it leaves.
 */
@Composable
fun AddTodoDialog(
    onDismiss: () -> Unit,
    members: List<UserProfile> = emptyList(),
    working: Boolean = false,
    defaultMode: String = "volunteer",
    onAdd: (title: String, assignedTo: UserProfile?, deadline: Timestamp?) -> Unit,
) {
    var title by remember { mutableStateOf("") }
    // Read only on first composition; a later change to defaultMode while the dialog is open does
    // not change isDirect.
    var isDirect by remember { mutableStateOf(defaultMode == "direct") }
    var assignedTo by remember { mutableStateOf<UserProfile?>(null) }
    var deadline by remember { mutableStateOf<Timestamp?>(null) }
    var showMembers by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Choosing "Freiwillige gesucht" clears the assignee and leaves direct mode; choosing a member
    // sets direct mode. The confirm button passes an assignee only in direct mode.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AddTodoDialogTitle() },
        text = {
            AddTodoDialogFields(
                context = context,
                title = title,
                showMembers = showMembers,
                assignedTo = assignedTo,
                deadline = deadline,
                onTitleChange = { title = it },
                onShowMembersChange = { showMembers = it },
                onClearAssignedTo = { assignedTo = null; isDirect = false },
                onAssignedToChange = { isDirect = true; assignedTo = it },
                onDeadlineChange = { deadline = it },
                members = members,
            )
        },
        confirmButton = {
            AddTodoDialogConfirmButton(
                onAdd = onAdd,
                working = working,
                title = title,
                assignedTo = assignedTo,
                deadline = deadline,
                isDirect = isDirect,
            )
        },
        dismissButton = {
            AddTodoDialogDismissButton(onDismiss = onDismiss)
        },
    )
}

@Composable
private fun AddTodoDialogTitle() {
    Text("Neuer Aufgabe")
}

@Composable
private fun AddTodoDialogFields(
    context: android.content.Context,
    title: String,
    showMembers: Boolean,
    assignedTo: UserProfile?,
    deadline: Timestamp?,
    onTitleChange: (String) -> Unit,
    onShowMembersChange: (Boolean) -> Unit,
    onClearAssignedTo: () -> Unit,
    onAssignedToChange: (UserProfile) -> Unit,
    onDeadlineChange: (Timestamp?) -> Unit,
    members: List<UserProfile>,
) {
    Column {
        OutlinedTextField(
            value = title,
            onValueChange = onTitleChange,
            label = { Text("Titel") },
            singleLine = true,
        )
        Box {
            TextButton(onClick = { onShowMembersChange(true) }) {
                // With no member chosen the label reads as the volunteer option.
                Text(assignedTo?.fullName ?: "Freiwillige gesucht")
            }
            DropdownMenu(
                expanded = showMembers,
                onDismissRequest = { onShowMembersChange(false) },
            ) {
                DropdownMenuItem(
                    text = { Text("Freiwillige gesucht") },
                    onClick = {
                        onClearAssignedTo()
                        onShowMembersChange(false)
                    },
                )
                // Each member entry assigns them and closes the menu in the same tap.
                members.forEach { member ->
                    DropdownMenuItem(
                        text = { Text(member.fullName) },
                        onClick = {
                            onAssignedToChange(member)
                            onShowMembersChange(false)
                        },
                    )
                }
            }
        }
        // The date picker starts at today, not at an already chosen deadline.
        TextButton(onClick = {
            val calendar = Calendar.getInstance()
            DatePickerDialog(
                context,
                { _, year, month, day ->
                    calendar.set(year, month, day)
                    // calendar.set changes only year, month and day, so the time of day stays as
                    // it was when the button was tapped. For example, a tap at 14:30 followed by
                    // picking a date gives that date at 14:30.
                    onDeadlineChange(Timestamp(calendar.time))
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
            ).show()
        }) {
            // Shows the date in the locale's default style; this form has no way to clear a
            // deadline once it is set.
            Text(deadline?.let { DateFormat.getDateInstance().format(it.toDate()) } ?: "Keine Frist")
        }
    }
}

@Composable
private fun AddTodoDialogConfirmButton(
    onAdd: (title: String, assignedTo: UserProfile?, deadline: Timestamp?) -> Unit,
    working: Boolean,
    title: String,
    assignedTo: UserProfile?,
    deadline: Timestamp?,
    isDirect: Boolean,
) {
    // The title is trimmed before it goes to onAdd, and the assignee is passed only when isDirect.
    // Enabling needs a non-blank title and no running work, but no assignee, so direct mode with
    // no member passes null.
    TextButton(
        onClick = { onAdd(title.trim(), if (isDirect) assignedTo else null, deadline) },
        enabled = !working && title.isNotBlank(),
    ) {
        Text("Hinzuf\u00FCgen")
    }
}

@Composable
private fun AddTodoDialogDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text("Abbrechen")
    }
}
