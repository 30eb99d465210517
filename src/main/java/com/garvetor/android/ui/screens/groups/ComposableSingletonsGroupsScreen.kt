/*
 * Holds fixed composable lambdas for a groups screen: a bold headline title, a primary-tinted add
 * icon, and two section headers for a lazy list. The headers share one label style and differ only
 * in their text. Because each lambda is a val in a singleton object, every access returns the same
 * instance.
 */
package com.garvetor.android.ui.screens.groups

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvetor.android.ui.theme.Primary

/**
 * The two header lambdas take a LazyItemScope receiver, so they fit only slots that provide one,
 * such as a lazy list item's content.
 */
internal object ComposableSingletonsGroupsScreen {
  // Screen title
  internal val groupsTitle: @Composable () -> Unit = {
    Text(
      "Gruppen",
      style = MaterialTheme.typography.headlineLarge,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * "Menü" is the content description that accessibility services announce for the add icon.
   */
  internal val plusMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, "Menü", tint = Primary)
  }

  // Section header for groups
  internal val groupsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
      "GRUPPEN",
      style = MaterialTheme.typography.labelMedium,
      fontWeight = FontWeight.Bold,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      modifier = Modifier.padding(16.dp)
    )
  }

  // Section header for channels
  internal val channelsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
      "KANÄLE",
      style = MaterialTheme.typography.labelMedium,
      fontWeight = FontWeight.Bold,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      modifier = Modifier.padding(16.dp)
    )
  }
}
