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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.garvetor.android.ui.screens.auth.AuthViewModel
import com.garvetor.android.ui.screens.feed.FeedScreen
import com.garvetor.android.ui.screens.feed.FeedViewModel
import com.garvetor.android.ui.screens.menu.MenuScreen
import com.garvetor.android.ui.screens.onboarding.OnboardingScreen
import com.google.firebase.auth.FirebaseAuth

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
    // One feed per signed-in user, shared by the Feed tab and its badge in the bottom bar.
    val feedViewModel: FeedViewModel = viewModel(key = FirebaseAuth.getInstance().currentUser?.uid)
    val feedUnread by feedViewModel.notificationsUnreadCount.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("GarveTor") },
                actions = { TextButton(onClick = { authViewModel.signOut() }, content = ComposableSingletons.`lambda-1`) }
            )
        },
        bottomBar = { BottomBar(navController, feedUnread) }
    ) { padding ->
        NavHost(navController, startDestination = "feed", modifier = Modifier.padding(padding)) {
            composable("feed") { FeedScreen(feedViewModel) }
            composable("calendar") {}
            composable("chat") {}
            composable("groups") {}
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
    NavigationBar {
        NavigationBarItem(
            selected = current == "feed", onClick = { open("feed") },
            icon = { BadgedBox(badge = { if (feedUnread > 0) Badge { Text("$feedUnread") } }, content = ComposableSingletons.`lambda-2`) },
            label = ComposableSingletons.`lambda-3`
        )
        NavigationBarItem(
            selected = current == "calendar", onClick = { open("calendar") },
            icon = ComposableSingletons.`lambda-4`, label = ComposableSingletons.`lambda-5`
        )
        NavigationBarItem(
            selected = current == "chat", onClick = { open("chat") },
            icon = { BadgedBox(badge = {}, content = ComposableSingletons.`lambda-6`) },
            label = ComposableSingletons.`lambda-7`
        )
        NavigationBarItem(
            selected = current == "groups", onClick = { open("groups") },
            icon = { BadgedBox(badge = {}, content = ComposableSingletons.`lambda-8`) },
            label = ComposableSingletons.`lambda-9`
        )
        NavigationBarItem(
            selected = current == "menu", onClick = { open("menu") },
            icon = ComposableSingletons.`lambda-10`, label = ComposableSingletons.`lambda-11`
        )
    }
}
