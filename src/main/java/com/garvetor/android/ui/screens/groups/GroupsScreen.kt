/*
 * Builds the groups tab as a Compose screen: it merges real group chats from the chat view model
 * with joined channels from the feed view model into one scrolling list, and falls back to an
 * empty state when both are empty. The signed-in user's id drives which channels count as joined,
 * which group rows show an unread dot, and the id passed on when a group is opened. A plus button
 * in the top bar opens a bottom sheet, and each action in it closes the sheet before calling the
 * matching navigation callback.
 */
package com.garvetor.android.ui.screens.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.RssFeed
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.auth.FirebaseAuth
import com.garvetor.android.data.model.Channel
import com.garvetor.android.data.model.ChatGroup
import com.garvetor.android.ui.components.AppAvatar
import com.garvetor.android.ui.components.AppEmptyState
import com.garvetor.android.ui.screens.chat.ChatViewModel
import com.garvetor.android.ui.screens.feed.FeedViewModel
import com.garvetor.android.ui.screens.menu.MenuViewModel
import com.garvetor.android.ui.theme.Primary
import com.garvetor.android.ui.theme.polishedPress

@Composable
fun GroupsScreen(
    onGroupClick: (String, String) -> Unit,
    onChannelClick: (Channel) -> Unit,
    onCreateGroup: () -> Unit,
    onCreateChannel: () -> Unit,
    onDiscoveryClick: () -> Unit,
    chatViewModel: ChatViewModel = viewModel(),
    feedViewModel: FeedViewModel = viewModel()
) {
    val menuViewModel: MenuViewModel = viewModel()
    // Decides whether the bottom sheet offers the create-channel action.
    val canCreateChannels by menuViewModel.canCreateChannels.collectAsState()
    val groups by chatViewModel.groups.collectAsState()
    val channels by feedViewModel.channels.collectAsState()
    // Read from FirebaseAuth on each recomposition rather than collected as state, so a sign-in
    // change does not by itself recompose this screen.
    val currentUserId = FirebaseAuth.getInstance().currentUser?.uid

    var showPlusMenu by remember { mutableStateOf(false) }

    // Only real group chats: direct chats and channel chats are left out
    val groupChats = remember(groups) {
        // Keeps a group only if it is not direct and isChannel is false or null, so a group whose
        // isChannel is null still counts as a real group chat.
        groups.filter { it.isDirect.not() && it.isChannel != true }
    }
    // Recomputed only when the channel map or the user id changes; a channel stays in the list
    // only while its memberIds contains the current user's id.
    val joinedChannels = remember(channels, currentUserId) {
        channels.values.filter { it.memberIds.contains(currentUserId) }
    }

    // Keyed on the user id, so the listener starts once per user and restarts if the id changes;
    // with no signed-in user nothing is started and the list keeps whatever the view model already
    // holds.
    LaunchedEffect(currentUserId) {
        if (currentUserId != null) chatViewModel.listenToGroups(currentUserId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsGroupsScreen.groupsTitle,
                actions = { IconButton(onClick = { showPlusMenu = true }, content = ComposableSingletonsGroupsScreen.plusMenuIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background)
        ) {
            // The empty state appears only when both sections are empty; otherwise each section
            // and its header appear on their own, so a user with channels but no groups sees only
            // the channel header.
            if (groupChats.isEmpty() && joinedChannels.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    AppEmptyState(
                        icon = Icons.Default.Groups,
                        title = "Gemeinsam mehr erleben",
                        description = "Entdecke Kanäle deiner Gemeinde oder starte eine Gruppe.",
                        actionText = "Kanäle entdecken",
                        onActionClick = onDiscoveryClick
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    if (groupChats.isNotEmpty()) {
                        item(content = ComposableSingletonsGroupsScreen.groupsHeader)
                        // Rows use the id as their key and fall back to the name when the id is
                        // null; LazyColumn requires unique keys, so two id-less groups with the
                        // same name would clash.
                        items(groupChats, key = { it.id ?: it.name }) { group ->
                            GroupItemRow(group, currentUserId) { onGroupClick(group.id.orEmpty(), currentUserId.orEmpty()) }
                        }
                    }
                    if (joinedChannels.isNotEmpty()) {
                        item(content = ComposableSingletonsGroupsScreen.channelsHeader)
                        items(joinedChannels, key = { it.id }) { channel ->
                            ChannelItemRow(channel) { onChannelClick(channel) }
                        }
                    }
                }
            }
        }
    }
    
    // Because the sheet exists only while showPlusMenu is true, every path out of it, whether
    // dismissal or one of the three actions, sets the flag back to false.
    if (showPlusMenu) {
        GroupPlusMenuBottomSheet(
            onDismiss = { showPlusMenu = false },
            onCreateGroup = { showPlusMenu = false; onCreateGroup() },
            onCreateChannel = { showPlusMenu = false; onCreateChannel() },
            onDiscovery = { showPlusMenu = false; onDiscoveryClick() },
            canCreateChannels = canCreateChannels
        )
    }
}

/**
 * Shows one group with its avatar, name and last message, plus a dot when the last message counts
 * as unread.
 */
@Composable
fun GroupItemRow(group: ChatGroup, currentUserId: String?, onClick: () -> Unit) {
    // A message counts as unread if it has text, was not sent by this user, and readBy does not
    // contain this user; a null readBy also counts, e.g. text "Hi", sender "a", current user "b",
    // readBy null gives unread.
    val isUnread = !group.lastMessageText.isNullOrBlank() &&
            group.lastMessageSenderId != currentUserId &&
            group.lastMessageReadBy?.contains(currentUserId) != true
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .polishedPress()
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppAvatar(group.groupImageUrl, group.name, isSquare = true)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(group.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // A null last message shows the fallback text, but a blank one is shown as blank, and
            // long text is cut to one line with an ellipsis.
            Text(text = group.lastMessageText ?: "Keine Nachrichten", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The dot is 10 dp wide and takes no space when the message is read, so read and unread
        // rows only differ at the trailing edge.
        if (isUnread) Box(Modifier.size(10.dp).clip(CircleShape).background(Primary))
    }
}

/**
 * Shows one joined channel with a trailing chevron instead of the unread dot used for groups.
 */
@Composable
fun ChannelItemRow(channel: Channel, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .polishedPress()
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppAvatar(channel.icon, channel.name, isSquare = true)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(channel.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The description line is left out when it is blank, so such rows show only the name,
            // centred beside the avatar.
            if (channel.description.isNotBlank()) Text(text = channel.description, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(Icons.Default.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * canCreateChannels defaults to false, so a caller that omits it never offers the create-channel
 * action.
 */
@Composable
fun GroupPlusMenuBottomSheet(
    onDismiss: () -> Unit,
    onCreateGroup: () -> Unit,
    onCreateChannel: () -> Unit,
    onDiscovery: () -> Unit,
    canCreateChannels: Boolean = false
) {
    // Swiping the sheet away or tapping outside it calls onDismiss, which here only hides the
    // sheet without running any action.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp)) {
            Text("Aktion wählen", modifier = Modifier.padding(16.dp), fontWeight = FontWeight.Bold)
            MenuActionItem(Icons.Default.GroupAdd, "Gruppe erstellen", Primary, onCreateGroup)
            // The create-channel entry is shown only when the flag is true; creating a group and
            // discovering channels are always offered.
            if (canCreateChannels) {
                MenuActionItem(Icons.Default.RssFeed, "Kanal erstellen", Primary, onCreateChannel)
            }
            MenuActionItem(Icons.Default.Explore, "Kanäle entdecken", Primary, onDiscovery)
        }
    }
}

/**
 * Draws one tappable sheet entry: a tinted icon inside a round badge, followed by its label.
 */
@Composable
fun MenuActionItem(icon: ImageVector, text: String, color: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .polishedPress()
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The badge background is the same color at 10% alpha, so the icon keeps full color on a
        // pale circle of matching hue.
        Box(modifier = Modifier.size(40.dp).background(color.copy(0.1f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = color)
        }
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}
