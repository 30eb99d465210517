/*
 * Shows church joining as a screen of its own. It turns the view model's profile, church list,
 * loading flag and error into Compose state, so that any change redraws the screen. It loads the
 * churches when the screen enters composition and passes them, with a search query kept here, to
 * ChurchSearchStep. Whatever that step passes to its callback goes unchanged to joinChurch.
 */
package com.garvetor.android.ui.screens.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvetor.android.ui.screens.onboarding.ChurchSearchStep

/**
 * The onboarding's church step on its own: joining shows the consent dialog first (PrivacyChoice).
 */
@Composable
fun JoinChurchScreen(viewModel: MenuViewModel = viewModel()) {
    val profile by viewModel.userProfile.collectAsState()
    val churches by viewModel.churches.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    // rememberSaveable keeps the typed query across configuration changes and saved-state restore;
    // it starts empty.
    val churchQuery = rememberSaveable { mutableStateOf("") }

    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadChurches()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Gemeinde beitreten", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        ChurchSearchStep(profile, churches, isLoading, churchQuery) { viewModel.joinChurch(it) }
        // While error is null, no error line is shown.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
