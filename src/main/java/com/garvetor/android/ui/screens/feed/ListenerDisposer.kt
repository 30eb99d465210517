/*
 * Lets a Firestore listener registration serve as a Compose DisposableEffect result, removing the
 * listener when the effect is disposed.
 */
package com.garvetor.android.ui.screens.feed

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.firestore.ListenerRegistration

private class ListenerDisposer(
    private val listener: ListenerRegistration
) : DisposableEffectResult {
    override fun dispose() {
        listener.remove()
    }
}
