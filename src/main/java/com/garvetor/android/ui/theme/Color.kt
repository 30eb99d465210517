/*
 * Brand colour constants; Theme.kt uses Primary in both its light and dark colour schemes.
 */
package com.garvetor.android.ui.theme

val Primary = androidx.compose.ui.graphics.Color(0xFFF59C00)
val Secondary = androidx.compose.ui.graphics.Color(0xFFE0E0E0)
val PrimaryVariant = androidx.compose.ui.graphics.Color(0xFFE08200)
