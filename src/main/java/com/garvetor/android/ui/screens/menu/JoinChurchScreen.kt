package com.garvetor.android.ui.screens.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The onboarding's church step on its own: joining shows the consent dialog first (PrivacyChoice).
 */
@Composable
fun JoinChurchScreen(viewModel: MenuViewModel = viewModel()) {
    val profile by viewModel.userProfile.collectAsState()
    val churches by viewModel.churches.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val churchQuery = rememberSaveable { mutableStateOf("") }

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
        if (!profile?.churchId.isNullOrBlank()) {
            Text("Du bist mit deiner Gemeinde verbunden.")
        } else {
            OutlinedTextField(
                value = churchQuery.value,
                onValueChange = { churchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Gemeinde suchen") }
            )
            if (isLoading) {
                CircularProgressIndicator()
            }
            LazyColumn {
                val filtered = churches.filter {
                    val q = churchQuery.value
                    it.name.contains(q, ignoreCase = true) || (it.address ?: "").contains(q, ignoreCase = true)
                }
                items(filtered) { church ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(church.name, fontWeight = FontWeight.SemiBold)
                            church.address?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                        Button(onClick = { viewModel.joinChurch(church.id) }, enabled = !isLoading) {
                            Text("Beitreten")
                        }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
