/*
 * Drives MainActivity's Menü screen under Robolectric. It covers joining a church through the
 * consent dialog, editing one's own profile, a founder editing the church and appointing an admin,
 * single rights granted through the rights dialog, and sending feedback. The setup runs before the
 * activity and writes fixed documents (churches see and alt, the profiles of Frieda and max), so
 * every test starts from the same data with Frieda signed in. Firestore and Auth calls read
 * .result right away rather than awaiting, so each needs its task complete when it returns. Tests
 * check the UI against profile documents read back through profile().
 */
package com.garvetor.android.ui.screens.menu

import android.app.AlertDialog
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garvetor.android.MainActivity
import com.garvetor.stubs.functions.FunctionsStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

// A tall screen, so the menu grid composes all of its tiles.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /**
     * Wrapped only by chain, so the activity starts after the setup below.
     */
    private val rule = createAndroidComposeRule<MainActivity>()
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * Frieda's uid, set in the setup and used as founderId of each church the tests create.
     */
    private lateinit var founderId: String

    // Before the activity starts: the functions stand-in, two churches, and the founder of the
    // second one signed in with one plain member beside them.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            FunctionsStandIn.start()
            // Signing out first means the sign-in below decides who is signed in.
            auth.signOut()
            // Frieda's account is reused when it already exists; only a failed sign-in creates it,
            // and creating signs the new account in.
            if (!auth.signInWithEmailAndPassword("frieda@example.org", "geheim123").isSuccessful) {
                auth.createUserWithEmailAndPassword("frieda@example.org", "geheim123")
            }
            founderId = auth.currentUser!!.uid
            // see is the church Lena joins later; alt belongs to Frieda, whose uid is its
            // founderId.
            db.collection("churches").document("see").set(mapOf("name" to "Gemeinde am See", "city" to "Konstanz", "founderId" to "")).result
            db.collection("churches").document("alt").set(mapOf("name" to "Alte Kirche", "city" to "Altstadt", "founderId" to founderId)).result
            db.collection("profiles").document(founderId).set(
                mapOf("fullName" to "Frieda Gründerin", "username" to "frieda", "role" to "founder", "churchId" to "alt")
            ).result
            // max is a profile document only, with no account behind it; it appears in alt's
            // member list.
            db.collection("profiles").document("max").set(
                mapOf("fullName" to "Max Mitglied", "username" to "max", "role" to "member", "churchId" to "alt")
            ).result
        }
    }).around(rule)

    // The launch overlay takes every touch until it has left.
    @Before
    fun launchOverlayLeaves() = rule.mainClock.advanceTimeBy(2_000)

    /**
     * Fails with a timeout after 10 s without a match.
     */
    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(10_000) {
        rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForText(text: String) = waitFor(hasText(text))

    private fun click(text: String) {
        // isEnabled keeps the click off a disabled button, such as Beitreten, which the join test
        // waits to become enabled again.
        val button = hasText(text) and hasClickAction() and isEnabled()
        waitFor(button)
        rule.onNode(button).performClick()
    }

    private fun consentDialog(): AlertDialog {
        // The dialog is shown from a coroutine on the main looper, which only idling runs.
        rule.waitUntil(10_000) { rule.waitForIdle(); ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The latest dialog shown, returned once the wait has seen it showing.
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * .result needs the read to be complete on return.
     */
    private fun profile(id: String) = db.collection("profiles").document(id).get().result

    // Through "Gemeinde verwalten": the member's rights dialog with one switch flipped and saved;
    // returns the rights then stored.
    private fun switchRight(memberName: String, memberId: String, right: String): Map<*, *> {
        click("Menü")
        click("Gemeinde verwalten")
        waitForText(memberName)
        // Scrolls to the member row first, since the list may reach below the screen.
        rule.onNodeWithText(memberName).performScrollTo().performClick()
        // The switch is found by its label; one click flips that one right.
        rule.onNode(hasText(right) and isToggleable()).performClick()
        // The dialog's own Speichern, not any other button of that name on screen.
        rule.onNode(hasText("Speichern") and hasAnyAncestor(isDialog())).performClick()
        // The wait ends once customPermissions exists, so the member must start without it for the
        // result to be the saved map.
        rule.waitUntil(10_000) { profile(memberId).get("customPermissions") != null }
        return profile(memberId).get("customPermissions") as Map<*, *>
    }

    @Test
    fun newMemberJoinsChurchRenamesThemselvesAndReadsTheCity() {
        // Goes from signed out, through Weiter, to the registration form.
        click("Abmelden")
        click("Weiter")
        click("Noch kein Konto? Registrieren")
        rule.onNodeWithText("Vollständiger Name").performTextInput("Lena Neu")
        rule.onNodeWithText("Benutzername").performTextInput("lena")
        rule.onNodeWithText("E-Mail").performTextInput("lena@example.org")
        rule.onNodeWithText("Passwort").performTextInput("geheim123")
        click("Registrieren")
        waitForText("Erstelle dein Profil")
        // The onboarding steps in their order; click waits for each button to be enabled.
        listOf("Weiter", "Weiter", "Später auswählen", "Weiter", "Los geht’s").forEach { click(it) }
        // Registration leaves Lena signed in, so the current user is her.
        val lena = auth.currentUser!!.uid

        click("Menü")
        click("Gemeinde beitreten")
        waitForText("Gemeinde am See")
        // Narrows the list to churches whose name contains See.
        rule.onNodeWithText("Gemeinde suchen").performTextInput("See")
        click("Beitreten")
        // Declining must leave the profile without a church.
        consentDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Beitreten must be enabled again before the second try.
        waitFor(hasText("Beitreten") and isEnabled())
        assertNull(profile(lena).getString("churchId"))
        click("Beitreten")
        // Consenting links the profile to see, whose city Konstanz the Über deine Gemeinde screen
        // shows later.
        consentDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText("Du bist mit deiner Gemeinde verbunden.")
        assertEquals("see", profile(lena).getString("churchId"))

        // Back from the join screen to the menu, on the UI thread.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click("Mein Profil")
        waitFor(hasSetTextAction() and hasText("Lena Neu"))
        rule.onNode(hasSetTextAction() and hasText("Lena Neu")).performTextReplacement("Lena Neumann")
        click("Speichern")
        click("Über deine Gemeinde")
        waitForText("Konstanz")
        // The name is read after the church screen, so the change saved earlier is checked last.
        assertEquals("Lena Neumann", profile(lena).getString("fullName"))
    }

    @Test
    fun founderRenamesChurchMovesItAndMakesMemberAdmin() {
        click("Menü")
        click("Gemeinde verwalten")
        waitForText("Max Mitglied")
        // Waits until the city field holds the stored value before replacing it.
        waitFor(hasSetTextAction() and hasText("Altstadt"))
        rule.onNode(hasSetTextAction() and hasText("Alte Kirche")).performTextReplacement("Neue Kirche")
        rule.onNode(hasSetTextAction() and hasText("Altstadt")).performTextReplacement("Neustadt")
        // After Ernennen, Rechte ändern must appear before saving.
        rule.onNodeWithText("Ernennen").performScrollTo().performClick()
        waitForText("Rechte ändern")
        // The top bar's, not the newsletter settings' button further down.
        rule.onNode(hasText("Speichern") and !hasAnyAncestor(hasScrollAction())).performClick()
        // Mein Profil shows again once saving has returned to the menu.
        waitForText("Mein Profil")
        val church = db.collection("churches").document("alt").get().result
        // Compared as a pair, so one failure shows both fields.
        assertEquals("Neue Kirche" to "Neustadt", church.getString("name") to church.getString("city"))
        // The appointment is stored as Max's role.
        assertEquals("admin", profile("max").getString("role"))
    }

    @Test
    fun founderGivesAMemberSingleRights() {
        // A church of its own, so the other tests' member lists stay as they are. Mara is made and the
        // founder signed in again before the app's listeners run, so the app stays with the founder.
        auth.createUserWithEmailAndPassword("mara@example.org", "geheim123").result
        // Creating Mara signs her in, so the current user's uid is hers.
        val mara = auth.currentUser!!.uid
        db.collection("churches").document("kapelle").set(mapOf("name" to "Kapelle", "founderId" to founderId)).result
        db.collection("profiles").document(mara).set(mapOf("fullName" to "Mara Mitglied", "username" to "mara", "role" to "member", "churchId" to "kapelle")).result
        // Frieda moves to kapelle, so the manage screen shows kapelle's members.
        db.collection("profiles").document(founderId).update("churchId", "kapelle").result
        auth.signInWithEmailAndPassword("frieda@example.org", "geheim123").result
        val rights = switchRight("Mara Mitglied", mara, "Beiträge veröffentlichen")
        // Exactly the one flipped right changes: canPostNews true, canEditCalendar still false.
        assertEquals(true to false, rights["canPostNews"] to rights["canEditCalendar"])

        // Switching to Mara while the app runs: the feed must then offer her a post button, and
        // the calendar no event button.
        auth.signInWithEmailAndPassword("mara@example.org", "geheim123").result
        click("Feed")
        waitFor(hasContentDescription("Beitrag erstellen"))
        click("Kalender")
        // Absence cannot be awaited, so the composition is idled before asserting that the button
        // is missing.
        rule.waitForIdle()
        rule.onNode(hasContentDescription("Termin erstellen")).assertDoesNotExist()
    }

    @Test
    fun adminWhoMayOnlyManageMembersGrantsNoRightSheLacks() {
        // Ida's own church, with Ole as its plain member; she stays signed in from here on.
        auth.createUserWithEmailAndPassword("ida@example.org", "geheim123").result
        db.collection("churches").document("stift").set(mapOf("name" to "Stiftskirche", "founderId" to founderId)).result
        db.collection("profiles").document(auth.currentUser!!.uid).set(
            mapOf("fullName" to "Ida Admin", "username" to "ida", "role" to "admin", "churchId" to "stift", "customPermissions" to mapOf("canManageMembers" to true))
        ).result
        db.collection("profiles").document("ole").set(mapOf("fullName" to "Ole Mitglied", "username" to "ole", "role" to "member", "churchId" to "stift")).result
        // Ida holds only canManageMembers, so granting Beiträge veröffentlichen must end up stored
        // as false.
        assertEquals(false, switchRight("Ole Mitglied", "ole", "Beiträge veröffentlichen")["canPostNews"])
    }

    @Test
    fun feedbackIsSentAndConfirmed() {
        // Sends feedback with a message; success is shown by the thank-you text.
        click("Menü")
        click("Feedback")
        rule.onNodeWithText("Deine Nachricht *").performTextInput("Der Kalender lädt langsam.")
        click("Feedback senden")
        waitForText("Vielen Dank! Dein Feedback wurde übermittelt.")
    }
}
