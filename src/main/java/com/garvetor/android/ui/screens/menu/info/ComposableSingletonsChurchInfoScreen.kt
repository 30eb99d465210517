package com.garvetor.android.ui.screens.menu.info

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * One shared lambda instance, so every caller passes the same icon content.
 */
internal object ComposableSingletonsChurchInfoScreen {
    // Back arrow icon shown in the church info screen's navigation button
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
    }
}
