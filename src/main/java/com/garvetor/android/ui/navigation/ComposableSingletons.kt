/*
 * Holds the navigation's icon and label composables, plus a sign-out label, as fixed lambdas in
 * one object. Each slot gets the same lambda instance on every call instead of a new one. Labels
 * are German text, and the icons' content descriptions give screen readers the same words.
 */
package com.garvetor.android.ui.navigation

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal object ComposableSingletons {
  /**
   * The RowScope receiver fits Row-based content slots such as a button's.
   */
  internal val signOutLabel: @Composable RowScope.() -> Unit = {
    Text("Abmelden")
  }

  /**
   * The BoxScope receiver fits slots whose content is a Box-scoped lambda; the chat and groups
   * icons share this shape.
   */
  internal val feedIcon: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Default.Newspaper, "Feed")
  }

  /**
   * A single line with an ellipsis keeps long labels from wrapping in narrow items.
   */
  internal val feedLabel: @Composable () -> Unit = {
    Text("Feed", overflow = TextOverflow.Ellipsis, maxLines = 1)
  }

  /**
   * Has no BoxScope receiver, unlike the feed, chat and groups icons, so it fits plain composable
   * slots.
   */
  internal val calendarIcon: @Composable () -> Unit = {
    Icon(Icons.Default.CalendarToday, "Kalender")
  }

  internal val calendarLabel: @Composable () -> Unit = {
    Text("Kalender", overflow = TextOverflow.Ellipsis, maxLines = 1)
  }

  internal val chatIcon: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Default.ChatBubble, "Chat")
  }

  internal val chatLabel: @Composable () -> Unit = {
    Text("Chat", overflow = TextOverflow.Ellipsis, maxLines = 1)
  }

  internal val groupsIcon: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Default.Group, "Gruppen")
  }

  internal val groupsLabel: @Composable () -> Unit = {
    Text("Gruppen", overflow = TextOverflow.Ellipsis, maxLines = 1)
  }

  /**
   * Has no receiver, like the calendar icon.
   */
  internal val menuIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Menu, "Menü")
  }

  internal val menuLabel: @Composable () -> Unit = {
    Text("Menü", overflow = TextOverflow.Ellipsis, maxLines = 1)
  }
}
