/*
 * Holds the fixed pieces of the feed screen's Compose UI: labels, icons, empty-state texts, image
 * loading and error boxes, and bottom-sheet drag handles. Each is stored once as a composable
 * lambda value, so callers hand over the same instance on every recomposition instead of building
 * a new lambda. The receiver type of each lambda matches the kind of slot it is passed to. The
 * lambdas read MaterialTheme when they are composed, so their colors and typography follow
 * whatever theme wraps the call site.
 */
package com.garvetor.android.ui.screens.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddReaction
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * Composable lambdas of the feed screen that capture nothing and are therefore shared as singletons.
 */
internal object ComposableSingletonsFeedScreen {

    /**
     * The RowScope receiver lets this fill a Row-based content slot, such as a button's content,
     * although the scope itself is not used.
     */
    internal val openCommentsLabel: @Composable RowScope.() -> Unit = {
        Text("Kommentare öffnen")
    }

    /**
     * The explicit fontWeight overrides whatever weight headlineLarge carries, because Text merges
     * its direct parameters over the style.
     */
    internal val feedTitle: @Composable () -> Unit = {
        Text(
            "Feed",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge
        )
    }

    /**
     * The BoxScope receiver matches box-shaped content slots, and contentDescription supplies the
     * text that accessibility services read.
     */
    internal val notificationsIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Default.Notifications, contentDescription = "Benachrichtigungen")
    }

    /**
     * No tint is given, so the icon takes the content color of its surrounding container.
     */
    internal val createPostIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "Beitrag erstellen")
    }

    /**
     * The LazyItemScope receiver lets this be used directly as an item's content in a lazy list.
     */
    internal val emptyFeedMessage: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Noch keine Beiträge im Feed",
            style = MaterialTheme.typography.titleMedium
        )
    }

    // Placeholder while a post image is loading
    internal val postImageLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            // Without a progress value the indicator spins indefinitely. In the modifier chain
            // above, clip comes before background so the fill keeps the 8 dp rounded corners.
            CircularProgressIndicator()
        }
    }

    // Shown when a post image fails to load
    internal val postImageError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            // The box has the same 200 dp size as the loading placeholder, so the layout does not
            // jump when loading fails. The error state is not read, so no failure detail is shown.
            Text(
                "Bild konnte nicht geladen werden",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * The onSurfaceVariant tint makes this icon look less prominent than one drawn with the
     * default content color.
     */
    internal val addReactionIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.AddReaction,
            contentDescription = "Reagieren",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * This handle is identical to the one below; each sheet gets its own value.
     */
    internal val commentsSheetDragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    internal val createPostSheetDragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    internal val noCommentsMessage: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            // The line break splits the text into two lines, and textAlign centers each line; the
            // Box only centers the block as a whole.
            Text(
                "Noch keine Kommentare.\nSchreibe den ersten!",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }

    /**
     * Color.Gray is fixed, so the placeholder keeps the same gray in every theme.
     */
    internal val commentPlaceholder: @Composable () -> Unit = {
        Text("Kommentar schreiben...", color = Color.Gray, fontSize = 15.sp)
    }

    /**
     * The AutoMirrored icon flips in right-to-left layouts, and the 20 dp size is set explicitly
     * rather than left to the icon default.
     */
    internal val sendCommentIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = "Senden",
            modifier = Modifier.size(20.dp)
        )
    }
}
