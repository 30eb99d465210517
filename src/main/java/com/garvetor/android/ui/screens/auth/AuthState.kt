/*
 * Four sign-in states; only Error carries data, its message text.
 */
package com.garvetor.android.ui.screens.auth

sealed class AuthState {
    object Idle : AuthState()
    object Loading : AuthState()
    object Authenticated : AuthState()
    data class Error(val message: String) : AuthState()
}
