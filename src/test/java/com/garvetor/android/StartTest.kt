/*
 * Robolectric UI tests of the onboarding's sign-in paths: email registration, email sign-in after
 * a wrong password, and phone sign-in repeated after signing out. The chain only signs out before
 * launch. Helpers scroll fields into view, type, click, and wait up to five seconds for exact
 * text. throughTheOnboardingAndOut walks the remaining steps from the profile step, skips choosing
 * a church and signs out, so a test can sign in again afterwards.
 */
package com.garvetor.android

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Needed for waitUntilAtLeastOneExists and waitUntilDoesNotExist.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    val rule = createAndroidComposeRule<MainActivity>()

    // The stand-ins live as long as the process: every test starts signed out.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = FirebaseAuth.getInstance().signOut()
    }).around(rule)

    /**
     * Scrolls first because the sign-in step scrolls. performTextInput adds to any text already in
     * the field.
     */
    private fun field(label: String, text: String) =
        rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun authClick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * hasText matches the whole text here, unlike the substring match in PrivateFunctionsTest.
     */
    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 5_000)

    // The launch overlay takes the touches until it has faded out.
    private fun launched() = rule.waitUntilDoesNotExist(hasText("Gemeinsam verbunden"), 5_000)

    @Test
    fun registersWithEmailAndReachesTheProfileStep() {
        launched()
        click("Weiter")
        authClick("Noch kein Konto? Registrieren")
        field("Vollständiger Name", "Ruth Neu")
        field("Benutzername", "ruth")
        field("E-Mail", "ruth@gemeinde.example")
        field("Passwort", "geheim123")
        authClick("Registrieren")
        waitFor("Erstelle dein Profil")

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Registration must have written the typed name and username into the profile under the
        // new uid.
        val profile = runBlocking { FirebaseFirestore.getInstance().collection("profiles").document(uid).get().await() }
        assertEquals("Ruth Neu", profile.getString("fullName"))
        assertEquals("ruth", profile.getString("username"))
    }

    @Test
    fun signsInThroughTheOnboardingAndOutWithAbmelden() {
        // Seeds the account and its profile, then signs out, so the UI starts at sign-in.
        val auth = FirebaseAuth.getInstance()
        runBlocking {
            auth.createUserWithEmailAndPassword("paul@gemeinde.example", "geheim123").await()
            FirebaseFirestore.getInstance().collection("profiles").document(auth.currentUser!!.uid)
                .set(mapOf("fullName" to "Paul Alt", "username" to "paul", "role" to "member")).await()
        }
        auth.signOut()
        launched()
        click("Weiter")
        field("E-Mail", "paul@gemeinde.example")
        field("Passwort", "falsch123")
        authClick("Anmelden")
        // The auth error message is shown on screen word for word, and no user is signed in
        // afterwards.
        waitFor("The password is invalid or the user does not have a password.")
        assertEquals(null, auth.currentUser)

        // Cleared first, because field would otherwise append to the wrong password.
        rule.onNodeWithText("Passwort").performScrollTo().performTextClearance()
        field("Passwort", "geheim123")
        authClick("Anmelden")
        waitFor("Erstelle dein Profil")
        throughTheOnboardingAndOut()
        assertEquals(null, auth.currentUser)
    }

    // From the profile step into the app, then out with "Abmelden".
    private fun throughTheOnboardingAndOut() {
        click("Weiter")
        waitFor("Profilbild hinzufügen")
        click("Weiter")
        waitFor("Tritt deiner Gemeinde bei")
        // "Später auswählen" skips the church step, so no church is needed.
        click("Später auswählen")
        click("Weiter")
        click("Los geht’s")

        waitFor("Abmelden")
        click("Abmelden")
        waitFor("Willkommen bei GarveTor")
    }

    // The code goes to the log; each send gives a new one.
    private fun phoneSignIn(number: String) {
        field("Telefonnummer", number)
        authClick("SMS-Code senden")
        // The newest SMS log entry holds the current code as its last word. last() matters because
        // earlier sends stay in the log.
        field("SMS-Code", ShadowLog.getLogsForTag("SMS").last().msg.substringAfterLast(' '))
        authClick("Code bestätigen")
        waitFor("Erstelle dein Profil")
    }

    @Test
    fun signsInByPhoneAgainAfterAbmelden() {
        launched()
        click("Weiter")
        phoneSignIn("+4915112345678")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The profile step's fields are typed into without scrolling.
        rule.onNodeWithText("Vollständiger Name").performTextInput("Lea Neu")
        rule.onNodeWithText("Benutzername").performTextInput("lea")
        throughTheOnboardingAndOut()

        click("Weiter")
        phoneSignIn("+4915112345678")
        // The same number signs in to the same uid again.
        assertEquals(uid, FirebaseAuth.getInstance().currentUser?.uid)
    }
}
