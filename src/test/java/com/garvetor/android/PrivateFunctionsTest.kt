/*
 * Robolectric tests that drive MainActivity through flows needing the app's HTTPS functions. The
 * rule chain starts FunctionsStandIn and signs out before the activity launches. Helpers seed
 * accounts directly through Firebase Auth and Firestore, then sign out, so every test reaches the
 * UI signed out. waitFor and until poll with the main looper idled on each pass. The tests cover
 * avatar upload and consent-gated church joining in onboarding, leaving a church through
 * MenuViewModel, and password reset for a mixed-case address.
 */
package com.garvetor.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.garvetor.android.ui.screens.menu.MenuViewModel
import com.garvetor.stubs.functions.FunctionsStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.net.URL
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

// The jobs that go through the app's HTTPS functions, served by their stand-in.
@RunWith(RobolectricTestRunner::class)
class PrivateFunctionsTest {
    /**
     * Not annotated as a rule itself. The chain wraps it, so the setup below runs before
     * MainActivity launches.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    // The stand-in serves the functions; every test starts signed out.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            FunctionsStandIn.start()
            FirebaseAuth.getInstance().signOut()
        }
    }).around(rule)

    /**
     * A getter, so each use calls getInstance again.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * Creates the user with the shared test password, writes a member profile under its uid, and
     * signs out again. The returned uid is used later to read back the profile.
     */
    private fun account(email: String): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "geheim123").result
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        db.collection("profiles").document(uid).set(mapOf("fullName" to "Hanna Roth", "username" to "hanna", "email" to email, "role" to "member"))
        FirebaseAuth.getInstance().signOut()
        return uid
    }

    /**
     * Reads the profile document fresh each time, so assertions see the latest write.
     */
    private fun profile(uid: String) = db.collection("profiles").document(uid).get().result

    // The main looper runs what the requests post back to it.
    private fun until(condition: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * substring = true, so a longer message that contains the text also counts.
     */
    private fun waitFor(text: String) = until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    // The sign-in step scrolls.
    private fun authClick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Waits for the launch overlay to disappear before tapping, then uses the same password that
     * account sets.
     */
    private fun signIn(email: String) {
        until { rule.onAllNodes(hasText("Gemeinsam verbunden")).fetchSemanticsNodes().isEmpty() }
        click("Weiter")
        rule.onNodeWithText("E-Mail").performScrollTo().performTextInput(email)
        rule.onNodeWithText("Passwort").performScrollTo().performTextInput("geheim123")
        authClick("Anmelden")
    }

    /**
     * Waits until the latest dialog is showing, casts it to AlertDialog and checks its title, so a
     * different dialog fails the test.
     */
    private fun consentDialog(): AlertDialog {
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        return (ShadowDialog.getLatestDialog() as AlertDialog).also { assertEquals("Freiwillige Gemeindezuordnung", shadowOf(it).title) }
    }

    @Test
    fun onboardingUploadsTheAvatarAndJoinsTheChurchOnlyWithConsent() {
        val uid = account("hanna@kreuzkirche.example")
        db.collection("churches").document("kreuzkirche").set(mapOf("name" to "Kreuzkirche"))
        signIn("hanna@kreuzkirche.example")
        waitFor("Erstelle dein Profil")
        click("Weiter")

        waitFor("Profilbild hinzufügen")
        // A 64×64 red PNG written to cacheDir stands as the picked file.
        val picture = File(rule.activity.cacheDir, "hanna.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        click("Foto auswählen")
        // The picker intent that "Foto auswählen" fired is captured. Answering it with RESULT_OK
        // and a file uri plays the part of the user's choice.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The label switches once the upload has finished and the profile has an avatar.
        waitFor("Foto ändern")
        // The sealed URL serves the stored picture to anyone holding it, as Coil loads it: no ID token.
        val url = profile(uid).getString("avatarUrl")!!
        // The URL's path query parameter names the stored object. Its bytes must equal what a
        // plain unauthenticated fetch of the URL returns.
        val stored = FirebaseStorage.getInstance().stored(Uri.parse(url).getQueryParameter("path")!!)!!
        assertArrayEquals(stored.bytes, URL(url).readBytes())
        click("Weiter")

        waitFor("Tritt deiner Gemeinde bei")
        rule.onNodeWithText("Gemeinde suchen").performTextInput("Kreuz")
        waitFor("Kreuzkirche")
        click("Beitreten")
        // Declining consent must re-enable Beitreten and leave churchId unset.
        consentDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        until { rule.onAllNodes(hasText("Beitreten").and(isEnabled())).fetchSemanticsNodes().isNotEmpty() }
        assertNull(profile(uid).getString("churchId"))

        click("Beitreten")
        // Only the positive button writes the church id.
        consentDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("Du bist mit deiner Gemeinde verbunden.")
        assertEquals("kreuzkirche", profile(uid).getString("churchId"))
    }

    @Test
    fun leavingTheChurchEndsTheMembership() {
        val uid = account("jonas@kreuzkirche.example")
        // The membership is written directly, so no UI join is needed.
        db.collection("profiles").document(uid).update("churchId", "kreuzkirche")
        FirebaseAuth.getInstance().signInWithEmailAndPassword("jonas@kreuzkirche.example", "geheim123").result
        // The view model is built directly, without a screen, after signing in. It then has to
        // load churchId before leaveChurch can act.
        val viewModel = MenuViewModel()
        until { viewModel.churchId.value == "kreuzkirche" }
        viewModel.leaveChurch()
        // isLoading returning to false marks the end of leaveChurch.
        until { !viewModel.isLoading.value }
        assertNull(profile(uid).getString("churchId"))
    }

    @Test
    fun passwordResetWritesTheMailForAnAddressRegisteredWithCapitals() {
        // The account is registered with capitals, but the lowercase address is typed below.
        val uid = account("Miriam.Roth@Kreuzkirche.example")
        until { rule.onAllNodes(hasText("Gemeinsam verbunden")).fetchSemanticsNodes().isEmpty() }
        click("Weiter")
        rule.onNodeWithText("E-Mail").performScrollTo().performTextInput("miriam.roth@kreuzkirche.example")
        authClick("Passwort vergessen?")
        waitFor("Falls für diese Adresse ein Konto vorhanden ist")
        // Exactly one authEmails entry with the lowercased address must exist, and it must point
        // at this uid.
        assertEquals(listOf(uid), db.collection("authEmails").whereEqualTo("email", "miriam.roth@kreuzkirche.example").get().result.documents.map { it.getString("userId") })
    }
}
