/*
 * Shows one church read-only. Entering the screen with a churchId triggers
 * MenuViewModel.fetchChurch, and the screen then renders whatever the shared currentChurch flow
 * holds. Until that flow has a value, only the top bar is drawn. The image, the name and the
 * labelled fields follow in a fixed order inside a scrolling column. Back navigation is entirely
 * the caller's, through onBackClick.
 */
package com.garvetor.android.ui.screens.menu.info

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.garvetor.android.ui.screens.menu.MenuViewModel

/**
 * Read-only view of the church document as MenuViewModel.fetchChurch reads it; empty fields are left out.
 */
@Composable
fun ChurchInfoScreen(
    churchId: String,
    onBackClick: () -> Unit,
    viewModel: MenuViewModel = viewModel()
) {
    // The screen does not compare currentChurch's id with churchId. It renders the flow's value as
    // is.
    val church by viewModel.currentChurch.collectAsState()

    // Keyed on churchId, so recomposition does not refetch, but arriving with a different id does.
    LaunchedEffect(churchId) {
        viewModel.fetchChurch(churchId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Über deine Gemeinde") },
                navigationIcon = {
                    IconButton(onClick = onBackClick, content = ComposableSingletonsChurchInfoScreen.backIcon)
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // A null church leaves the column empty.
            church?.let { church ->
                if (!church.imageUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = church.imageUrl,
                        contentDescription = null,
                        modifier = Modifier.size(100.dp).clip(CircleShape)
                    )
                }
                Text(church.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // The list order is the display order. Pairs whose value is null or blank are
                // dropped. For example, a church with only city and phone set shows just "Stadt"
                // and "Telefon" under the name.
                listOf(
                    "Beschreibung" to church.description,
                    "Adresse" to church.address,
                    "Stadt" to church.city,
                    "Telefon" to church.phone,
                    "Website" to church.website,
                    "E-Mail" to church.contactEmail,
                    "Allgemeine Informationen" to church.generalInfo
                ).filter { !it.second.isNullOrBlank() }.forEach { (label, value) ->
                    Column {
                        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
                        // The !! cannot throw here because the filter above removed null values.
                        Text(value!!, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        }
    }
}
