package com.garvetor.android.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.garvetor.android.data.service.ChatDatabaseService
import com.garvetor.android.ui.screens.auth.AuthViewModel
import com.garvetor.android.ui.screens.chat.ChatListScreen
import com.garvetor.android.ui.screens.chat.ChatScreen
import com.garvetor.android.ui.screens.chat.ChatViewModel
import com.garvetor.android.ui.screens.chat.FilesScreen
import com.garvetor.android.ui.screens.groups.ChannelDiscoveryScreen
import com.garvetor.android.ui.screens.groups.CreateChannelScreen
import com.garvetor.android.ui.screens.groups.GroupSettingsScreen
import com.garvetor.android.ui.screens.groups.GroupsScreen
import com.garvetor.android.ui.screens.groups.create.CreateGroupScreen
import com.garvetor.android.ui.screens.calendar.CalendarScreen
import com.garvetor.android.ui.screens.calendar.CalendarViewMode
import com.garvetor.android.ui.screens.chat.todo.TodoScreen
import com.garvetor.android.ui.screens.feed.FeedScreen
import com.garvetor.android.ui.screens.feed.FeedViewModel
import com.garvetor.android.ui.screens.menu.JoinChurchScreen
import com.garvetor.android.ui.screens.menu.MenuScreen
import com.garvetor.android.ui.screens.menu.ProfileScreen
import com.garvetor.android.ui.screens.menu.info.ChurchInfoScreen
import com.garvetor.android.ui.screens.menu.management.EditChurchScreen
import com.garvetor.android.ui.screens.menu.management.RoomManagementScreen
import com.garvetor.android.ui.screens.onboarding.OnboardingScreen
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch

@Composable
fun AppNavigation(authViewModel: AuthViewModel = viewModel()) {
    var signedIn by remember { mutableStateOf(FirebaseAuth.getInstance().currentUser != null) }
    // A user who is already signed in at start skips the onboarding.
    var onboarded by rememberSaveable { mutableStateOf(signedIn) }
    DisposableEffect(Unit) {
        val listener = FirebaseAuth.AuthStateListener { auth ->
            signedIn = auth.currentUser != null
            if (!signedIn) onboarded = false
        }
        FirebaseAuth.getInstance().addAuthStateListener(listener)
        AuthListenerDisposer(listener)
    }
    if (!signedIn || !onboarded) {
        OnboardingScreen(authViewModel, onComplete = { onboarded = true })
        return
    }
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    // One feed per signed-in user, shared by the Feed tab and its badge in the bottom bar.
    val feedViewModel: FeedViewModel = viewModel(key = FirebaseAuth.getInstance().currentUser?.uid)
    val feedUnread by feedViewModel.notificationsUnreadCount.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("GarveTor") },
                actions = { TextButton(onClick = { authViewModel.signOut() }, content = ComposableSingletons.signOutLabel) }
            )
        },
        bottomBar = { BottomBar(navController, feedUnread) }
    ) { padding ->
        NavHost(navController, startDestination = "feed", modifier = Modifier.padding(padding)) {
            composable("feed") { FeedScreen(feedViewModel) }
            composable("calendar") {
                CalendarScreen(onNavigateToRooms = { navController.navigate("rooms/$it") })
            }
            composable("chat") { ChatListScreen(onChatClick = { navController.navigate("chat/$it") }) }
            composable("groups") {
                GroupsScreen(
                    onGroupClick = { groupId, _ -> navController.navigate("chat/$groupId") },
                    onChannelClick = { channel ->
                        scope.launch { ChatDatabaseService.getInstance().channelGroup(channel.id).onSuccess { navController.navigate("chat/$it") } }
                    },
                    onCreateGroup = { navController.navigate("createGroup") },
                    onCreateChannel = { navController.navigate("createChannel") },
                    onDiscoveryClick = { navController.navigate("channelDiscovery") }
                )
            }
            composable("createGroup") {
                CreateGroupScreen(onBackClick = { navController.popBackStack() }, onGroupCreated = { navController.navigate("chat/$it") { popUpTo("groups") } })
            }
            composable("createChannel") {
                CreateChannelScreen(onBackClick = { navController.popBackStack() }, onChannelCreated = { navController.popBackStack() })
            }
            composable("channelDiscovery") { ChannelDiscoveryScreen(onBackClick = { navController.popBackStack() }) }
            composable("groupSettings/{groupId}") { entry ->
                GroupSettingsScreen(
                    groupId = entry.arguments?.getString("groupId").orEmpty(),
                    onBackClick = { navController.popBackStack() },
                    onLeft = { navController.popBackStack("groups", inclusive = false) }
                )
            }
            // A direct, group or channel chat; "Dateien" shows only where the group has shared files.
            composable("chat/{groupId}") { entry ->
                val groupId = entry.arguments?.getString("groupId").orEmpty()
                ChatScreen(
                    groupId = groupId,
                    onBackClick = { navController.popBackStack() },
                    onOpenTodos = { navController.navigate("todos/$groupId") },
                    onOpenFiles = { navController.navigate("files/$groupId") },
                    onOpenSettings = { navController.navigate("groupSettings/$groupId") }
                )
            }
            // The group's shared files, opened from its chat.
            composable("files/{groupId}") { entry ->
                FilesScreen(entry.arguments?.getString("groupId").orEmpty(), onBackClick = { navController.popBackStack() })
            }
            // The group chat's "Aufgaben" opens the group's tasks.
            composable("todos/{groupId}") { entry ->
                val groupId = entry.arguments?.getString("groupId").orEmpty()
                val chatViewModel: ChatViewModel = viewModel()
                val groups by chatViewModel.groups.collectAsState()
                TodoScreen(groupId, groups.firstOrNull { it.id == groupId }?.name.orEmpty(), { navController.popBackStack() }, chatViewModel)
            }
            composable("menu") {
                MenuScreen(
                    navController = navController,
                    onNavigateToProfile = { navController.navigate("profile") },
                    onNavigateToJoinChurch = { navController.navigate("joinChurch") },
                    onNavigateToManagement = { navController.navigate("management/$it") },
                    onNavigateToInfo = { navController.navigate("info/$it") },
                    onNavigateToReservations = { navController.navigate("reservations/$it") }
                )
            }
            composable("profile") { ProfileScreen(onBackClick = { navController.popBackStack() }) }
            composable("joinChurch") { JoinChurchScreen() }
            composable("management/{churchId}") {
                EditChurchScreen(it.arguments?.getString("churchId") ?: "", onBackClick = { navController.popBackStack() })
            }
            composable("info/{churchId}") {
                ChurchInfoScreen(it.arguments?.getString("churchId") ?: "", onBackClick = { navController.popBackStack() })
            }
            composable("reservations/{churchId}") {
                CalendarScreen(
                    onNavigateToRooms = { navController.navigate("rooms/$it") },
                    onBackClick = { navController.popBackStack() },
                    initialViewMode = CalendarViewMode.RESERVATIONS
                )
            }
            composable("rooms/{churchId}") { entry ->
                RoomManagementScreen(
                    churchId = entry.arguments?.getString("churchId").orEmpty(),
                    onBackClick = { navController.popBackStack() }
                )
            }
        }
    }
}

@Composable
private fun BottomBar(navController: NavHostController, feedUnread: Int) {
    val current = navController.currentBackStackEntryAsState().value?.destination?.route
    fun open(route: String) = navController.navigate(route) {
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
    // Chats, Gruppen und Kanäle mit einer ungelesenen letzten Nachricht eines anderen
    val chatViewModel: ChatViewModel = viewModel()
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    LaunchedEffect(uid) { if (uid != null) chatViewModel.listenToGroups(uid) }
    val groups by chatViewModel.groups.collectAsState()
    val unread = groups.filter { !it.lastMessageText.isNullOrBlank() && it.lastMessageSenderId != uid && it.lastMessageReadBy?.contains(uid) != true }
    val unreadGroups = unread.count { !it.isDirect }
    val unreadChats = unread.count { it.isDirect }
    NavigationBar {
        NavigationBarItem(
            selected = current == "feed", onClick = { open("feed") },
            icon = { BadgedBox(badge = { if (feedUnread > 0) Badge { Text("$feedUnread") } }, content = ComposableSingletons.feedIcon) },
            label = ComposableSingletons.feedLabel
        )
        NavigationBarItem(
            selected = current == "calendar", onClick = { open("calendar") },
            icon = ComposableSingletons.calendarIcon, label = ComposableSingletons.calendarLabel
        )
        NavigationBarItem(
            selected = current == "chat", onClick = { open("chat") },
            icon = { BadgedBox(badge = { if (unreadChats > 0) Badge { Text("$unreadChats") } }, content = ComposableSingletons.chatIcon) },
            label = ComposableSingletons.chatLabel
        )
        NavigationBarItem(
            selected = current == "groups", onClick = { open("groups") },
            icon = { BadgedBox(badge = { if (unreadGroups > 0) Badge { Text("$unreadGroups") } }, content = ComposableSingletons.groupsIcon) },
            label = ComposableSingletons.groupsLabel
        )
        NavigationBarItem(
            selected = current == "menu", onClick = { open("menu") },
            icon = ComposableSingletons.menuIcon, label = ComposableSingletons.menuLabel
        )
    }
}
