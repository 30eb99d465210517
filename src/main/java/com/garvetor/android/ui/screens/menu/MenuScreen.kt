/*
 * Builds the app's main menu as an adaptive grid of tappable tiles, each of which either calls a
 * navigation callback or opens a bottom sheet. MenuScreen collects the profile, church id and two
 * permission flags from MenuViewModel and asks it to load the profile once on first composition.
 * Those values decide which tiles appear: management needs a church id plus either permission,
 * while info and reservations need only the church id. Help and feedback are local flags that a
 * tile sets and the sheet's dismiss callback clears. MenuItemCard draws a single tile with a
 * circled icon above a semibold title.
 */
package com.garvetor.android.ui.screens.menu

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavController
import com.garvetor.android.ui.components.rememberChurchBilling
import com.garvetor.android.ui.theme.Primary
import com.garvetor.android.ui.theme.menuReveal
import com.garvetor.android.ui.theme.polishedPress

@Composable
fun MenuScreen(
    navController: NavController,
    onNavigateToProfile: () -> Unit,
    onNavigateToJoinChurch: () -> Unit,
    onNavigateToManagement: (String) -> Unit,
    onNavigateToInfo: (String) -> Unit,
    onNavigateToReservations: (String) -> Unit,
    viewModel: MenuViewModel = viewModel()
) {
    val userProfile by viewModel.userProfile.collectAsState()
    // rememberSaveable keeps the feedback sheet open across configuration changes and recreation,
    // whereas showHelp below uses plain remember and so resets to closed in those cases.
    var showFeedback by rememberSaveable { mutableStateOf(false) }

    // The sheet is composed whenever the flag is true; its onDismiss is the only place in this
    // file that sets the flag back to false.
    if (showFeedback) {
        FeedbackSheet(onDismiss = { showFeedback = false })
    }
    var showHelp by remember { mutableStateOf(false) }
    if (showHelp) {
        AppHelpSheet(onDismiss = { showHelp = false })
    }
    val churchId by viewModel.churchId.collectAsState()
    // Called on every recomposition with the current church id, which may be null; any returned
    // value is not kept.
    rememberChurchBilling(churchId)
    val canEditChurchDetails by viewModel.canEditChurchDetails.collectAsState()
    val canManageMembers by viewModel.canManageMembers.collectAsState()

    // Keyed on Unit, so the load runs once each time MenuScreen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadUserProfile()
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Wider tiles when large font scaling is active
            val density = LocalDensity.current
            // With a 400dp-wide screen, 48dp of horizontal padding leaves 352dp. Adaptive fits
            // max((352 + 14) / (min + 14), 1) columns, so 145dp gives 366 / 159 = 2 columns and
            // 240dp gives 366 / 254 = 1. The 1.30 threshold must match the one in MenuItemCard.
            val minTileWidth = if (density.fontScale > 1.30f) 240.dp else 145.dp

            // weight(1f) lets the grid take all height left over after the 32dp spacer below it,
            // so the grid scrolls instead of pushing the spacer off screen.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = minTileWidth),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 24.dp, end = 24.dp, top = 24.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // This empty item spans a full row and has no height, but the 14dp row spacing
                // still applies after it, adding a 14dp gap above the first tiles. The matching
                // item at the end does the same below the last row.
                item(span = { GridItemSpan(maxLineSpan) }) {}

                item {
                    MenuItemCard(
                        icon = Icons.Default.AccountCircle,
                        title = "Mein Profil",
                        modifier = Modifier.menuReveal("profile", 150),
                        onClick = onNavigateToProfile
                    )
                }
                item {
                    MenuItemCard(
                        icon = Icons.Default.AccountBalance,
                        title = "Gemeinde beitreten",
                        modifier = Modifier.menuReveal("join", 200),
                        onClick = onNavigateToJoinChurch
                    )
                }
                // The tile appears only when both conditions hold. Holding either permission is
                // enough, but without a church id there is nothing to open.
                if ((canEditChurchDetails || canManageMembers) && churchId != null) {
                    item {
                        MenuItemCard(
                            icon = Icons.Default.Settings,
                            title = "Gemeinde verwalten",
                            modifier = Modifier.menuReveal("manage", 250),
                            onClick = { onNavigateToManagement(churchId!!) }
                        )
                    }
                }
                item {
                    MenuItemCard(
                        icon = Icons.AutoMirrored.Filled.HelpOutline,
                        title = "Hilfe & Support",
                        modifier = Modifier.menuReveal("help", 300),
                        onClick = { showHelp = true }
                    )
                }
                item {
                    MenuItemCard(
                        icon = Icons.Default.Feedback,
                        title = "Feedback",
                        modifier = Modifier.menuReveal("feedback", 325),
                        onClick = { showFeedback = true }
                    )
                }
                // Unlike management, these two tiles need only membership in a church, not any
                // permission.
                if (churchId != null) {
                    // Copying the id once lets both click lambdas capture a plain non-null String.
                    val id = churchId!!
                    item {
                        MenuItemCard(
                            icon = Icons.Default.Info,
                            title = "Über deine Gemeinde",
                            modifier = Modifier.menuReveal("info", 350),
                            onClick = { onNavigateToInfo(id) }
                        )
                    }
                    item {
                        MenuItemCard(
                            icon = Icons.Default.MeetingRoom,
                            title = "Reservierungen",
                            modifier = Modifier.menuReveal("reservations", 400),
                            onClick = { onNavigateToReservations(id) }
                        )
                    }
                }

                item(span = { GridItemSpan(maxLineSpan) }) {}
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Draws one menu tile. The caller's modifier comes first in the chain, so reveal effects applied
 * by MenuScreen wrap the clipped, clickable surface.
 */
@Composable
fun MenuItemCard(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Clipping before clickable bounds the touch ripple to the 18dp rounded corners. The same
    // shape is passed to Surface so that its background and border follow those corners too.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .polishedPress()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)),
        shadowElevation = 1.dp
    ) {
        // The 130dp minimum height keeps the tiles in a row visually even when their titles differ
        // in length.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 130.dp)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .background(MaterialTheme.colorScheme.surface, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The title text next to the icon already names the tile, so the icon gets no
                // content description.
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Primary
                )
            }
            // This uses the same 1.30 font-scale threshold that MenuScreen uses to switch to 240dp
            // tiles.
            val isAccessibility = LocalDensity.current.fontScale > 1.30f
            // At normal scale, minLines = 2 reserves two lines, so a one-line title such as
            // "Feedback" takes the same height as a title that wraps. At large scale the wide
            // single-column tiles reserve only one line, which avoids a blank extra line.
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Start,
                lineHeight = 20.sp,
                minLines = if (isAccessibility) 1 else 2,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
            )
        }
    }
}
