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

/**
 * Each lambda is created once and shared, so callers pass the same instance on every
 * recomposition.
 */
internal object ComposableSingletons {
  internal val `lambda-1`: @Composable RowScope.() -> Unit = {
    Text("Abmelden")
  }

  /**
   * Receiver types must match the slot each lambda is passed to; a BoxScope lambda does not fit a
   * plain slot.
   */
  internal val `lambda-2`: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Default.Newspaper, "Feed")
  }

  /**
   * One line with ellipsis, so a long label is cut off instead of wrapping.
   */
  internal val `lambda-3`: @Composable () -> Unit = {
    Text("Feed", overflow = TextOverflow.Ellipsis, maxLines = 1)
  }

  internal val `lambda-4`: @Composable () -> Unit = {
    Icon(Icons.Default.CalendarToday, "Kalender")
  }

  internal val `lambda-5`: @Composable () -> Unit = {
    Text("Kalender", overflow = TextOverflow.Ellipsis, maxLines = 1)
  }

  internal val `lambda-6`: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Default.ChatBubble, "Chat")
  }

  internal val `lambda-7`: @Composable () -> Unit = {
    Text("Chat", overflow = TextOverflow.Ellipsis, maxLines = 1)
  }

  internal val `lambda-8`: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Default.Group, "Gruppen")
  }

  internal val `lambda-9`: @Composable () -> Unit = {
    Text("Gruppen", overflow = TextOverflow.Ellipsis, maxLines = 1)
  }

  internal val `lambda-10`: @Composable () -> Unit = {
    Icon(Icons.Default.Menu, "Menü")
  }

  internal val `lambda-11`: @Composable () -> Unit = {
    Text("Menü", overflow = TextOverflow.Ellipsis, maxLines = 1)
  }
}
