package com.garvetor.android.ui.screens.chat.todo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garvetor.android.ui.components.AppEmptyState
import com.garvetor.android.ui.screens.chat.ChatViewModel

// Content area of the todo screen: the error text, the empty-state view, the
// filter tabs and the scrolling list of todos.
object TodoScreenKt {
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
    Box(modifier = Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background)) {
      if (errorOf(error) != null) {
        Text(
          text = errorOf(error) ?: "",
          color = MaterialTheme.colorScheme.error,
        )
      }
      if (todosOf(todos).isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          AppEmptyState(
            icon = Icons.Default.AssignmentTurnedIn,
            title = "Gemeinsam Aufgaben erledigen",
            description = "Neue Aufgaben erscheinen hier. Ihr könnt sie zuweisen oder freiwillig übernehmen.",
          )
        }
      } else {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
          // A tab's position is the value stored in filter: 0 all, 1 open, 2 done, 3 overdue.
          // Reordering these titles changes what each stored value selects.
          val tabs = listOf("Alle", "Offen", "Erledigt", "Überfällig")
          // The filter value must stay within 0..3 so that it names one of these tabs.
          ScrollableTabRow(selectedTabIndex = filterOf(filter)) {
            tabs.forEachIndexed { i, title ->
              Tab(selected = filterOf(filter) == i, onClick = { setFilter(filter, i) }, text = { Text(title) })
            }
          }
          // The list-building lambda is kept across recompositions and rebuilt only when one of
          // these keys changes. editAssignment is captured but is not a key.
          val buildContent = remember(visibleTodos, viewModel, groupId, isAdmin, uid) {
            { scope: LazyListScope ->
              buildTodoList(visibleTodos, viewModel, groupId, isAdmin, uid, editAssignment, scope)
            }
          }
          LazyColumn(modifier = Modifier.fillMaxSize(), content = buildContent)
        }
      }
    }
  }
}
