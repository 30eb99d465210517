/*
 * Holds the launch screen as shared composable lambdas. launchContent lays out the centred logo,
 * the app name and a tagline. launchOverlay wraps that same lambda in a full-screen Surface
 * painted in the theme background, so the one layout can be shown as an overlay.
 */
package com.garvetor.android.ui.theme

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.garvetor.android.R

internal object ComposableSingletonsAppMotion {
    /**
     * Colours and text styles are read from MaterialTheme when this is composed, so the screen
     * follows the palette of the enclosing theme, such as GarveTorTheme.
     */
    val launchContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize().appEntrance("launch"),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.launch_logo),
                contentDescription = "GarveTor",
                modifier = Modifier.size(148.dp)
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The title uses the fixed brand Primary rather than a scheme colour, so it looks the
            // same in light and dark mode, while the tagline below follows onSurfaceVariant.
            Text(
                text = "GarveTor",
                color = Primary,
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                text = "Gemeinsam verbunden",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    /**
     * The AnimatedVisibilityScope receiver lets this lambda be passed directly as
     * AnimatedVisibility content. The opaque background-coloured Surface covers whatever is drawn
     * underneath while it is visible.
     */
    val launchOverlay: @Composable AnimatedVisibilityScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = launchContent
        )
    }
}
