/*
 * Compose modifiers and a launch wrapper that animate screen entrance, staggered menu items, press
 * feedback and a launch overlay, each checking the system animator duration scale and skipping or
 * shortening motion when it is zero. The entrance and menu modifiers keep an Animatable tied to
 * the caller's key, so a new key starts again from hidden. A LaunchedEffect drives that value to
 * 1, and graphicsLayer turns it into alpha and an offset. Press scaling follows pointer down and
 * up, and AppLaunch covers its content with an overlay that fades after a fixed delay.
 */
package com.garvetor.android.ui.theme

import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Motion counts as reduced when the system animator duration scale is switched off.
@Composable
private fun reducedMotion(): Boolean = Settings.Global.getFloat(
    LocalContext.current.contentResolver,
    Settings.Global.ANIMATOR_DURATION_SCALE,
    1f
) == 0f

fun Modifier.appEntrance(key: Any): Modifier = composed {
    val reduced = reducedMotion()
    // Starting at 1 under reduced motion means the first frame already shows the element fully,
    // instead of briefly hidden.
    val progress = remember(key) { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(progress, reduced) {
        if (reduced) progress.snapTo(1f) else progress.animateTo(1f, tween(220, easing = FastOutSlowInEasing))
    }
    val slide = with(LocalDensity.current) { 10.dp.toPx() }
    graphicsLayer {
        alpha = progress.value
        // At progress 0 the element sits 10dp to the right and transparent; at 0.5 it is 5dp right
        // at half alpha.
        translationX = (1f - progress.value) * slide
    }
}

fun Modifier.menuReveal(key: Any, delayMs: Int): Modifier = composed {
    val reduced = reducedMotion()
    val progress = remember(key) { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(progress, reduced, delayMs) {
        // The early return skips the stagger delay too, so reduced-motion items appear at once.
        if (reduced) { progress.snapTo(1f); return@LaunchedEffect }
        delay(delayMs.toLong())
        progress.animateTo(1f, spring(dampingRatio = 0.82f, stiffness = 230f))
    }
    val slide = with(LocalDensity.current) { 12.dp.toPx() }
    // With progress 0.25 the item is 9dp below its place at quarter alpha.
    graphicsLayer { alpha = progress.value; translationY = (1f - progress.value) * slide }
}

fun Modifier.polishedPress(): Modifier = composed {
    var pressed by remember { mutableStateOf(false) }
    val reduced = reducedMotion()
    val scale by animateFloatAsState(if (pressed && !reduced) 0.97f else 1f, spring(0.78f, 550f), label = "press")
    graphicsLayer { scaleX = scale; scaleY = scale }.pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // Listening in the Initial pass without requiring unconsumed events lets the scale
                // react even when a child clickable consumes the touch; this loop consumes nothing
                // itself.
                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // The finally block clears the press on release, cancellation, or when the gesture
                // coroutine is cancelled.
                try { pressed = true; waitForUpOrCancellation(PointerEventPass.Initial) } finally { pressed = false }
            }
        }
    }
}

@Composable
fun AppLaunch(content: @Composable () -> Unit) {
    // Being saveable, the hidden state survives configuration changes, so the overlay does not
    // replay.
    var visible by rememberSaveable { mutableStateOf(true) }
    val reduced = reducedMotion()
    LaunchedEffect(Unit) { delay(if (reduced) 150L else 850L); visible = false }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        content()
        // Declared after content, the overlay draws on top until its fade-out ends.
        AnimatedVisibility(visible, exit = fadeOut(tween(if (reduced) 0 else 250)), content = ComposableSingletonsAppMotion.launchOverlay)
    }
}
