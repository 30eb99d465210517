/*
 * Unregisters one Firebase auth-state listener once its Compose effect is disposed.
 */
package com.garvetor.android.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.auth.FirebaseAuth

// AuthStateListener-Disposer für DisposableEffect
class AuthListenerDisposer(
    private val listener: FirebaseAuth.AuthStateListener
) : DisposableEffectResult {
    override fun dispose() {
        // Removal goes to the default FirebaseAuth instance, so the listener must have been added
        // there.
        FirebaseAuth.getInstance().removeAuthStateListener(listener)
    }
}
