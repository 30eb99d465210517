/*
 * Sets the app's Material 3 type scale by sending every headline, title, body and label style
 * through one helper, so each style shares zero letter spacing and a line height a few sp above
 * its font size.
 */
package com.garvetor.android.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Typography scale for the app. Every style uses the platform
 * [FontFamily.SansSerif] family; display styles keep the Material defaults.
 */
val Typography = Typography(
    headlineLarge  = appText(34, 40, FontWeight.Bold),
    headlineMedium = appText(28, 34, FontWeight.Bold),
    headlineSmall  = appText(24, 30, FontWeight.SemiBold),
    titleLarge     = appText(22, 28, FontWeight.SemiBold),
    titleMedium    = appText(17, 23, FontWeight.SemiBold),
    titleSmall     = appText(15, 21, FontWeight.SemiBold),
    bodyLarge      = appText(17, 25),
    bodyMedium     = appText(15, 22),
    bodySmall      = appText(12, 18),
    labelLarge     = appText(15, 20, FontWeight.Medium),
    labelMedium    = appText(12, 16, FontWeight.Medium),
    labelSmall     = appText(11, 15, FontWeight.Medium),
)

/**
 * Turns whole-number sizes into sp. The body styles rely on the Normal default weight, so
 * bodyMedium becomes 15.sp text on a 22.sp line. Letter spacing is fixed at 0.sp rather than
 * Material's per-style tracking.
 */
private fun appText(size: Int, lineHeight: Int, weight: FontWeight = FontWeight.Normal) =
    TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = weight,
        fontSize = size.sp,
        lineHeight = lineHeight.sp,
        letterSpacing = 0.sp,
    )
