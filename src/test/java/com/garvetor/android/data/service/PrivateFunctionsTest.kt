package com.garvetor.android.data.service

import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.garvetor.stubs.functions.FunctionsStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.net.URL
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// The menu's jobs that go through the app's HTTPS functions (MenuViewModel.uploadAvatar, joinChurch,
// leaveChurch), served by their stand-in.
@RunWith(RobolectricTestRunner::class)
class PrivateFunctionsTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    // The stand-in starts before PrivateAccess first reads the setting; the activity hosts the
    // consent dialog.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            FunctionsStandIn.start()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(rule)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val db get() = FirebaseFirestore.getInstance()

    private fun signUp(email: String): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "geheim123").result
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        db.collection("profiles").document(uid).set(mapOf("fullName" to "Ruth Berger", "email" to email, "role" to "member"))
        return uid
    }

    private fun profile(uid: String) = db.collection("profiles").document(uid).get().result

    // The main looper runs what the requests post back to it.
    private fun until(condition: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    // Starts the work on the main thread, as the view models do; the result is there once it ends.
    private fun <T> start(work: suspend () -> T): () -> Result<T>? {
        var result: Result<T>? = null
        MainScope().launch { result = runCatching { work() } }
        return { result }
    }

    @Test
    fun uploadedAvatarIsServedByItsSealedUrl() {
        val uid = signUp("ruth@gemeinde.example")
        val picture = File(app.cacheDir, "ruth.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val upload = start { AvatarUploadService.upload(app, Uri.fromFile(picture), uid) }
        until { upload() != null }
        val url = upload()!!.getOrThrow()
        val stored = FirebaseStorage.getInstance().stored(Uri.parse(url).getQueryParameter("path")!!)!!
        // Coil loads it with no ID token.
        assertArrayEquals(stored.bytes, URL(url).readBytes())
    }

    @Test
    fun consentInTheDialogMakesTheUserAMemberAndWithdrawingEndsIt() {
        val uid = signUp("jonas@gemeinde.example")
        db.collection("churches").document("kreuzkirche").set(mapOf("name" to "Kreuzkirche"))
        val join = start { PrivacyChoice.join("kreuzkirche") }
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Freiwillige Gemeindezuordnung", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { join() != null }
        join()!!.getOrThrow()
        assertEquals("kreuzkirche", profile(uid).getString("churchId"))

        val withdraw = start { PrivacyChoice.withdraw("kreuzkirche") }
        until { withdraw() != null }
        withdraw()!!.getOrThrow()
        assertNull(profile(uid).getString("churchId"))
    }

    @Test
    fun decliningTheNoticeLeavesTheUserWithoutChurch() {
        val uid = signUp("miriam@gemeinde.example")
        db.collection("churches").document("paulus").set(mapOf("name" to "Paulusgemeinde"))
        val join = start { PrivacyChoice.join("paulus") }
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        until { join() != null }
        assertEquals("Der Beitritt wurde abgebrochen.", join()!!.exceptionOrNull()?.message)
        assertNull(profile(uid).getString("churchId"))
    }
}
