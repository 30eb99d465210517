/*
 * Drives MainActivity's Gruppen tab under Robolectric. Firestore, Auth and Storage are used
 * directly to seed data before launch and to check what the UI wrote. The chain runs its setup
 * before the compose rule starts the activity, so the church and profiles exist when the app first
 * reads them. Each test then steps through the UI with the click helpers, which wait up to ten
 * seconds for a node, and polls Firestore with doc() inside waitUntil until a write lands.
 * Switching users goes through signInAs and then openGroupsTab, so the list is rebuilt for the new
 * account.
 */
package com.garvetor.android.ui.screens.groups

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garvetor.android.MainActivity
import com.garvetor.stubs.functions.FunctionsStandIn
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupsTabTest {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    // Each test has its own church, so the stand-ins' data of other tests stays out of sight.
    private val churchId = "church-" + UUID.randomUUID()
    /**
     * Maps each first name to its uid and is filled in by the setup; the keys are the names' first
     * words, e.g. "Anna" for "Anna Berg", which signInAs also uses to build the e-mail.
     */
    private val users = mutableMapOf<String, String>()

    /**
     * Not a rule by itself: it runs only inside chain, after the setup, so the activity never
     * starts before the test's church and accounts exist.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    // Anna (church admin), Ben and Carla exist, and Anna is signed in before the app starts.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking {
            // Starts the local functions server and points the app at it before any screen calls
            // it.
            FunctionsStandIn.start()
            db.collection("churches").document(churchId).set(mapOf("name" to "Gemeinde Nord")).await()
            // Anna comes last because creating an account signs that account in, so the loop ends
            // with her signed in.
            for ((name, role) in listOf("Carla Reich" to "member", "Ben Kurz" to "member", "Anna Berg" to "admin")) {
                // The churchId in the e-mail, e.g. Anna.church-<uuid>@example.org, keeps accounts
                // distinct between tests, so creation never meets an e-mail already in use.
                auth.createUserWithEmailAndPassword("${name.substringBefore(' ')}.$churchId@example.org", "geheim123").await()
                val uid = auth.currentUser!!.uid
                users[name.substringBefore(' ')] = uid
                db.collection("profiles").document(uid).set(mapOf("fullName" to name, "churchId" to churchId, "role" to role)).await()
            }
        }
    }).around(rule)

    // The launch overlay leaves after its delay.
    @Before
    fun skipLaunchOverlay() = rule.mainClock.advanceTimeBy(2_000)

    /**
     * getValue throws for a name the setup did not create, so a wrong name fails at once instead
     * of yielding null.
     */
    private fun uid(name: String) = users.getValue(name)

    /**
     * Builds the same e-mail as the setup from the first name; waitForIdle lets the composition
     * react to the changed user before the next step.
     */
    private fun signInAs(name: String) = runBlocking {
        auth.signInWithEmailAndPassword("$name.$churchId@example.org", "geheim123").await()
        rule.waitForIdle()
    }

    /**
     * Blocks for a fresh read; used inside waitUntil so each poll sees the latest stored state
     * rather than an earlier snapshot.
     */
    private fun doc(reference: DocumentReference): DocumentSnapshot = runBlocking { reference.get().await() }

    /**
     * Fails the test with a timeout when nothing matches within 10 s; several matches are fine
     * here, unlike for onNode.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Substring match, so a label such as "Ben Kurz → Bibelkreis" is found from any part of it.
     */
    private fun waitForText(text: String) = waitFor(hasText(text, substring = true))

    // Scrolled into the small screen first where the node lies in a scrolling column.
    private fun click(text: String) = click(hasText(text) and hasClickAction())

    private fun click(matcher: SemanticsMatcher) {
        // Waiting first lets the click follow navigation or loading that is still in flight.
        waitFor(matcher)
        // onNode must resolve to exactly one node when the action runs, so each matcher passed in
        // has to be unique on screen.
        val node = rule.onNode(matcher)
        // performScrollTo fails on a node with no scrollable ancestor, so it is called only when
        // such an ancestor exists.
        if (rule.onAllNodes(matcher and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) node.performScrollTo()
        node.performClick()
    }

    // The Gruppen tab is reopened through the Feed tab, so the list composes again for the signed-in user.
    private fun openGroupsTab() {
        click("Feed")
        click("Gruppen")
    }

    // The chat's menu leads to the group's settings.
    private fun openGroupSettings() {
        click(hasContentDescription("Mehr") and hasClickAction())
        click("Gruppeneinstellungen")
    }

    private fun openPlusMenu(item: String) {
        // !hasText("Menü") leaves out the clickable node that shows Menü as its text, so only the
        // icon button with that description matches and onNode finds one node.
        click(hasContentDescription("Menü") and hasClickAction() and !hasText("Menü"))
        click(item)
    }

    private fun back() {
        // The back dispatcher must be called on the UI thread; waitForIdle lets the pop finish
        // before the next lookup.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test
    fun groupCreatedWithMembersAndPictureThenManaged() {
        // Chor is written straight to Firestore with Anna and Carla, so Carla later has a group of
        // her own to open and leave.
        val choir = db.collection("groups").document()
        runBlocking {
            choir.set(mapOf("churchId" to churchId, "name" to "Chor", "memberIds" to listOf(uid("Anna"), uid("Carla")), "adminIds" to listOf(uid("Anna")),
                "isDirect" to false, "isChannel" to false, "lastMessageAt" to Timestamp.now())).await()
        }
        openGroupsTab()
        openPlusMenu("Gruppe erstellen")
        waitForText("Carla Reich")
        // The first text field on the create screen takes the group's name.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Hauskreis")
        // Ticks the first two toggleable rows; the membership check below expects these to be Ben
        // and Carla, with Anna in the group as its creator without a tick.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        // The picture circle, the one clickable without a role or a text; the picker answers with a file of the device.
        val picture = File(rule.activity.cacheDir, "bild.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        click(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role) and !isToggleable() and !hasText("", substring = true))
        // nextStartedActivityForResult is the picker intent the app launched; receiveResult hands
        // it back as RESULT_OK with the file's Uri, as a picker would.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        click("Erstellen")
        // The chat's Mehr button shows once the app has moved on into the new group.
        waitFor(hasContentDescription("Mehr"))

        // single() fails on zero or several matches, so exactly one Hauskreis must exist in this
        // church.
        val group = runBlocking { db.collection("groups").whereEqualTo("churchId", churchId).whereEqualTo("name", "Hauskreis").get().await() }.documents.single()
        // The picture URL arrives after the group document, so the check waits for it rather than
        // reading once.
        rule.waitUntil(10_000) { doc(group.reference).getString("groupImageUrl") != null }
        // Uses the snapshot read before the wait, which already holds the members chosen on
        // creation.
        assertEquals(setOf(uid("Anna"), uid("Ben"), uid("Carla")), (group.get("memberIds") as List<*>).toSet())
        // The storage path travels as the URL's path query parameter; the bytes kept under it must
        // equal the four bytes written to the cache file.
        val picturePath = Uri.parse(doc(group.reference).getString("groupImageUrl")).getQueryParameter("path")!!
        assertArrayEquals(picture.readBytes(), FirebaseStorage.getInstance().stored(picturePath)!!.bytes)
        // Leaves the chat for the list, where the new group has to appear.
        back()
        waitForText("Hauskreis")

        // Anna renames the group and removes Carla.
        click("Hauskreis")
        openGroupSettings()
        waitForText("Carla Reich")
        // performTextReplacement replaces the whole name rather than appending to it.
        rule.onNode(hasSetTextAction() and hasText("Gruppenname")).performTextReplacement("Hauskreis Nord")
        click("Speichern")
        // Saving is checked in Firestore, polled until the new name is stored.
        rule.waitUntil(10_000) { doc(group.reference).getString("name") == "Hauskreis Nord" }
        // Clicks the second Entfernen button; the wait below requires it to be the one for Carla.
        rule.onAllNodesWithText("Entfernen")[1].performScrollTo().performClick()
        rule.waitUntil(10_000) { uid("Carla") !in doc(group.reference).get("memberIds") as List<*> }

        // Shared files for a church without a billing entitlement: refused, and they stay off (the second
        // switch; the first saves the chat's media).
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        // The refusal shows as this text; the switch must stay off and the stored flag stay false.
        waitForText("kein gemeinsamer Dateibereich freigeschaltet")
        rule.onAllNodes(isToggleable())[1].assertIsOff()
        assertFalse(doc(group.reference).getBoolean("filesEnabled")!!)

        // Carla sees only the choir now, and leaves it.
        back()
        back()
        signInAs("Carla")
        openGroupsTab()
        click("Chor")
        // Substring search, so neither Hauskreis nor the renamed Hauskreis Nord may appear
        // anywhere for Carla.
        assertEquals(0, rule.onAllNodesWithText("Hauskreis", substring = true).fetchSemanticsNodes().size)
        openGroupSettings()
        click("Gruppe verlassen")
        // Leaving lands on a screen with this text; only then is the member list checked.
        waitForText("Gemeinsam mehr erleben")
        // Compared as a list, so Anna must be the only member left.
        assertEquals(listOf(uid("Anna")), doc(choir).get("memberIds"))
    }

    @Test
    fun channelsJoinedWithInviteCodeAndByAcceptedRequest() {
        openGroupsTab()
        // Creates one channel per join mode, each through the plus menu, with its name and mode
        // set before Erstellen.
        for ((name, mode) in listOf("Jugend" to "Nur mit Einladungscode", "Bibelkreis" to "Auf Anfrage")) {
            openPlusMenu("Kanal erstellen")
            rule.onNode(hasSetTextAction() and hasText("Kanalname")).performTextInput(name)
            click(mode)
            click("Erstellen")
            // Excluding text fields keeps the name still typed in the form from matching, so the
            // wait ends only when the clickable list entry appears.
            waitFor(hasText(name) and hasClickAction() and !hasSetTextAction())
        }
        // Keyed by name so each channel's document, code and id can be looked up below.
        val channels = runBlocking { db.collection("channels").whereEqualTo("churchId", churchId).get().await() }.documents.associateBy { it.getString("name") }
        // The creator finds the invite code in the channel's settings.
        click("Jugend")
        openGroupSettings()
        // The code comes from Firestore, so the settings screen must show the stored value.
        val code = channels.getValue("Jugend").getString("inviteCode")!!
        waitForText("Einladungscode: $code")
        // Two steps back leave the settings and the chat.
        back()
        back()

        signInAs("Ben")
        openGroupsTab()
        click("Kanäle entdecken")
        waitForText("Bibelkreis")
        // A wrong code is tried first and must be refused; the real code is then entered in lower
        // case and must still be accepted.
        rule.onNode(hasSetTextAction() and hasText("Einladungscode")).performTextInput("FALSCH")
        click("Beitreten")
        waitForText("Der Einladungscode ist ungültig.")
        rule.onNode(hasSetTextAction() and hasText("Einladungscode")).performTextReplacement(code.lowercase())
        click("Beitreten")
        waitForText("Du bist Jugend beigetreten.")
        // Bibelkreis takes requests only, so Ben asks to join instead of entering a code.
        click("Beitritt anfragen")
        waitForText("Anfrage gesendet")
        // Only the code join has changed membership so far; the request waits for Anna.
        assertEquals(true, uid("Ben") in doc(channels.getValue("Jugend").reference).get("memberIds") as List<*>)
        back()

        signInAs("Anna")
        openGroupsTab()
        // Anna reaches the discovery screen through the plus menu, where pending requests are
        // listed by member and channel.
        openPlusMenu("Kanäle entdecken")
        waitForText("Ben Kurz → Bibelkreis")
        click("Annehmen")
        waitForText("Anfrage angenommen")
        // Acceptance must add Ben both to the channel's chat group, found by channelId, and to the
        // channel itself.
        val bibleGroup = runBlocking { db.collection("groups").whereEqualTo("channelId", channels.getValue("Bibelkreis").id).get().await() }.documents.single()
        assertEquals(true, uid("Ben") in bibleGroup.get("memberIds") as List<*>)
        assertEquals(true, uid("Ben") in doc(channels.getValue("Bibelkreis").reference).get("memberIds") as List<*>)
    }
}
