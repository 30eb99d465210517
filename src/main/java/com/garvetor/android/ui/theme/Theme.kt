/*
 * Builds the app's Material 3 theme. GarveTorTheme picks the dark or light scheme from its
 * darkTheme flag, which defaults to the system setting. It then matches the hosting Activity's
 * status bar to that scheme's background. Finally it hands the scheme, rounded shapes and shared
 * Typography to MaterialTheme for its content.
 */
package com.garvetor.android.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/**
 * surfaceTint is transparent in both schemes, so Material 3 tonal elevation adds no primary-tinted
 * overlay and elevated surfaces keep exactly these colours.
 */
private val LightColorScheme = lightColorScheme(
    primary = Primary,
    onPrimary = Color.Black,
    primaryContainer = Color(0xFFFFEBBF),
    onPrimaryContainer = Color(0xFF8A5500),
    secondary = Color(0xFF6B6B70),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFF2F2F7),
    onSecondaryContainer = Color.Black,
    background = Color.White,
    onBackground = Color(0xFF1C1C1E),
    surface = Color(0xFFF2F2F7),
    onSurface = Color(0xFF1C1C1E),
    surfaceVariant = Color(0xFFE5E5EA),
    onSurfaceVariant = Color(0xFF6B6B70),
    surfaceTint = Color.Transparent,
    outline = Color(0xFFD1D1D6),
    outlineVariant = Color(0xFFE5E5EA),
    surfaceContainer = Color(0xFFF2F2F7),
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color(0xFFE5E5EA),
    surfaceContainerLow = Color.White,
    surfaceContainerLowest = Color.White
)

private val DarkColorScheme = darkColorScheme(
    primary = Primary,
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF403017),
    onPrimaryContainer = Primary,
    secondary = Color(0xFFA6A6AD),
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF2C2C2E),
    onSecondaryContainer = Color.White,
    background = Color.Black,
    onBackground = Color(0xFFF3F3F3),
    surface = Color(0xFF1C1C1E),
    onSurface = Color(0xFFF3F3F3),
    surfaceVariant = Color(0xFF2C2C2E),
    onSurfaceVariant = Color(0xFFA6A6AD),
    surfaceTint = Color.Transparent,
    outline = Color(0xFF38383A),
    outlineVariant = Color(0xFF38383A),
    surfaceContainer = Color(0xFF1C1C1E),
    surfaceContainerHigh = Color(0xFF2C2C2E),
    surfaceContainerHighest = Color(0xFF2C2C2E),
    surfaceContainerLow = Color(0xFF2C2C2E),
    surfaceContainerLowest = Color.Black
)

@Composable
fun GarveTorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    // SideEffect runs after every successful composition, so the bar is set again whenever
    // darkTheme changes. The as? cast yields null when the view's context is not an Activity, and
    // then the whole update is skipped.
    SideEffect {
        (view.context as? Activity)?.window?.let { window ->
            window.statusBarColor = colorScheme.background.toArgb()
            // In the light scheme the bar is white, so light appearance is turned on to request
            // dark icons. In the dark scheme the bar is black, so the flag is false and the icons
            // stay light.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }
    // Only the small, medium and large shapes are overridden (10, 14 and 18 dp). extraSmall and
    // extraLarge keep the Material defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = Shapes(small = RoundedCornerShape(10.dp), medium = RoundedCornerShape(14.dp), large = RoundedCornerShape(18.dp)),
        typography = Typography,
        content = content
    )
}
