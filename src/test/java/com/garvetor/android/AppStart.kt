package com.garvetor.android

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garvetor.stubs.functions.FunctionsStandIn
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start. Android's host here is Robolectric: `mvn test -Dtest=AppStart` launches MainActivity with the
 * stand-ins of stubs/ (the functions stand-in started, the setting pointed at it) and saves what the screen shows:
 * target/start-launch.png with the launch overlay, then target/start.png with the onboarding's sign-in step.
 * The plain test run leaves it out (pom: surefire excludes).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            FunctionsStandIn.start()
            FirebaseAuth.getInstance().signOut()
        }
    }).around(rule)

    @Test
    fun start() {
        rule.onNodeWithText("Gemeinsam verbunden").assertExists()
        save("start-launch.png")
        rule.waitUntilDoesNotExist(hasText("Gemeinsam verbunden"), 5_000)
        rule.onNodeWithText("Weiter").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Willkommen zurück"), 5_000)
        save("start.png")
    }

    private fun save(name: String) {
        val window = rule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy: $result" }
        val file = File("target", name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: ${file.absolutePath}")
    }
}
