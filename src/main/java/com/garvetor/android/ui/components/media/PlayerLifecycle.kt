/*
 * Binds a media3 Player to the host lifecycle in Compose: an observer pauses playback on ON_PAUSE
 * and marks the screen foreground on ON_RESUME, and a keyed effect plays only while the screen is
 * foreground, active and was playing before, and pauses otherwise.
 */
package com.garvetor.android.ui.components.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player

@Composable
fun BindPlayerLifecycle(
    player: Player,
    active: Boolean = true,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Lets the observer see the latest active flag without being registered again.
    val currentActive by rememberUpdatedState(active)
    var foreground by remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Only refreshed on pause while active, so pausing while inactive keeps the earlier choice.
    var resumePlayback by remember(player) { mutableStateOf(player.playWhenReady) }

    DisposableEffect(lifecycle, player) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // Remember whether playback should continue once the screen is resumed.
                    if (currentActive) {
                        resumePlayback = player.playWhenReady
                    }
                    foreground = false
                    player.pause()
                }

                Lifecycle.Event.ON_RESUME -> foreground = true
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Detaches the observer when the lifecycle or player changes.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // resumePlayback is not a key; it is only read when foreground, active or player changes.
    LaunchedEffect(player, foreground, active) {
        if (foreground && active && resumePlayback) {
            player.play()
        } else {
            player.pause()
        }
    }
}
