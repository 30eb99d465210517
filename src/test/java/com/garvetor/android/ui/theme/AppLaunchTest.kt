/*
 * Tests AppLaunch on its own: content passed to it is composed at once while the overlay showing
 * GarveTor covers it, and 2,000 ms of main-clock time remove the overlay. The chain registers a
 * ComponentActivity with Robolectric's package manager before the compose rule launches one.
 */
package com.garvetor.android.ui.theme

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    // The app's manifest names no plain ComponentActivity: register one to host the content.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(rule)

    @Test
    fun launchOverlayCoversContentThenLeaves() {
        // Without auto-advance the clock stands still, so the overlay is still there at the first
        // checks.
        rule.mainClock.autoAdvance = false
        rule.setContent { GarveTorTheme { AppLaunch { Text("Inhalt") } } }
        rule.onNodeWithText("Inhalt").assertExists()
        rule.onNodeWithText("GarveTor").assertExists()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("GarveTor").assertDoesNotExist()
    }
}
