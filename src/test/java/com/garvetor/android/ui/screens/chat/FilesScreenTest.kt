/*
 * Drives a group's shared-files screen end to end through MainActivity's Compose UI under
 * Robolectric, then checks the results in the group's "sharedFiles" subcollection in Firestore.
 * The rule chain runs its setup first: it starts FunctionsStandIn and writes a signed-in user,
 * that user's profile and two groups with files enabled. Only after that does the compose rule
 * launch the activity, so the app finds this data when it starts. The helpers wrap navigation in a
 * fixed order: waitFor polls for a semantics match, click waits and then clicks, and openFiles
 * walks from the feed to the files screen of a named group.
 */
package com.garvetor.android.ui.screens.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.garvetor.android.MainActivity
import com.garvetor.stubs.functions.FunctionsStandIn
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilesScreenTest {
    /**
     * Each test instance gets its own church id. The groups are document references with generated
     * ids, written only later in the rule's before().
     */
    private val db = FirebaseFirestore.getInstance()
    private val churchId = "church-" + UUID.randomUUID()
    private val choir = db.collection("groups").document()
    private val youth = db.collection("groups").document()

    /**
     * This rule carries no rule annotation of its own; it runs only inside chain, so the activity
     * launches after before() has finished writing.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    // Anna is signed in, a member of two groups with shared files turned on.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // runBlocking with await makes each write complete before the next one starts and before
        // the activity launches.
        override fun before() = runBlocking {
            FunctionsStandIn.start()
            val auth = FirebaseAuth.getInstance()
            // The church id in the email gives each run a fresh account. Creating the user also
            // signs it in, which is why currentUser can be read on the next line.
            auth.createUserWithEmailAndPassword("anna.$churchId@example.org", "geheim123").await()
            val uid = auth.currentUser!!.uid
            db.collection("profiles").document(uid).set(mapOf("fullName" to "Anna Berg", "churchId" to churchId, "role" to "admin")).await()
            // Each group reference is paired with the display name that openFiles later clicks by
            // text.
            for ((group, name) in listOf(choir to "Chor", youth to "Jugend")) {
                group.set(mapOf("churchId" to churchId, "name" to name, "memberIds" to listOf(uid), "adminIds" to listOf(uid),
                    "isDirect" to false, "isChannel" to false, "filesEnabled" to true, "lastMessageAt" to Timestamp.now())).await()
            }
        }
    }).around(rule)

    /**
     * Advances the test clock by 2 000 ms before every test so the launch overlay is gone when the
     * first lookup runs.
     */
    @Before
    fun skipLaunchOverlay() = rule.mainClock.advanceTimeBy(2_000)

    /**
     * Reads the subcollection once, blocking, and returns folders and files alike.
     */
    private fun files(group: DocumentReference): List<DocumentSnapshot> = runBlocking { group.collection("sharedFiles").get().await() }.documents

    /**
     * waitUntil fails the test if nothing matches within 10 000 ms, so a missing element ends the
     * test instead of hanging it.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNode requires exactly one match; if two nodes fit, the click fails even after the wait
     * succeeds.
     */
    private fun click(matcher: SemanticsMatcher) {
        waitFor(matcher)
        rule.onNode(matcher).performClick()
    }

    /**
     * Requiring a click action skips plain labels that show the same text.
     */
    private fun click(text: String) = click(hasText(text) and hasClickAction())

    /**
     * Each click needs the screen opened by the one before it. The final wait for "Neuer Ordner"
     * marks that the files screen has loaded.
     */
    private fun openFiles(group: String) {
        click("Feed")
        click("Gruppen")
        click(group)
        click(hasContentDescription("Mehr"))
        click("Dateien")
        waitFor(hasContentDescription("Neuer Ordner"))
    }

    /**
     * The name goes into the only text field on screen; onNode fails if the dialog shows more than
     * one.
     */
    private fun addFolder(name: String) {
        click(hasContentDescription("Neuer Ordner"))
        rule.onNode(hasSetTextAction()).performTextInput(name)
        click("Anlegen")
    }

    // The picker answers with a file of the device.
    private fun addFile(file: File) {
        // Clicking queues the picker intent on the shadow activity. nextStartedActivity takes that
        // intent, and receiveResult answers it with RESULT_OK and a file Uri.
        click(hasContentDescription("Datei hinzufügen"))
        val picker = shadowOf(rule.activity).nextStartedActivity
        shadowOf(rule.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    // The item's own "Aktionen" button: the one inside its row.
    private fun itemAction(item: String, action: String) {
        // Every row has an "Aktionen" button; the ancestor match narrows the click to the one
        // inside the named item's row.
        click(hasContentDescription("Aktionen") and hasAnyAncestor(hasText(item)))
        click(action)
    }

    private fun back() {
        // The back press runs on the UI thread, and waitForIdle lets recomposition settle before
        // the next lookup.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test
    fun fileAddedMovedRenamedCopiedIntoAnotherGroupAndOpened() {
        // Only a test writes an entitlement: the app itself never does.
        runBlocking {
            // paidThrough lies 30 days ahead: 30L × 86 400 000 = 2 592 000 000 ms. Without the L,
            // Int arithmetic would overflow past 2 147 483 647.
            db.collection("billingEntitlements").document(churchId)
                .set(mapOf("plan" to "plus", "filesEnabled" to true, "paidThrough" to System.currentTimeMillis() + 30L * 86_400_000)).await()
        }
        // The note's bytes are compared at the end with what the viewer receives.
        val note = File(rule.activity.cacheDir, "notiz.txt").apply { writeText("Probe am Donnerstag") }
        openFiles("Chor")
        addFile(note)
        waitFor(hasText("notiz.txt"))
        addFolder("Noten")
        waitFor(hasText("Noten"))

        itemAction("notiz.txt", "Verschieben")
        // The dialog ancestor picks the folder entry in the move dialog, not the folder row in the
        // list behind it.
        click(hasText("Noten") and hasAnyAncestor(isDialog()))
        // The file leaves the current level once the move is stored.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("notiz.txt")).fetchSemanticsNodes().isEmpty() }
        click("Noten")
        itemAction("notiz.txt", "Umbenennen")
        rule.onNode(hasSetTextAction()).performTextReplacement("Probe.txt")
        click("Speichern")
        waitFor(hasText("Probe.txt"))
        // single fails unless exactly one folder and exactly one file exist, so a duplicate left
        // by the move or rename breaks here.
        val folder = files(choir).single { it.getString("type") == "folder" }
        val file = files(choir).single { it.getString("type") == "file" }
        assertEquals("Noten", folder.getString("name"))
        // The renamed file's parentId must equal the folder's document id.
        assertEquals(listOf("Probe.txt", folder.id), listOf(file.getString("name"), file.getString("parentId")))

        itemAction("Probe.txt", "Kopieren")
        // These three presses back out of the screens opened so far, one press each, before the
        // other group's files are opened.
        back()
        back()
        back()
        openFiles("Jugend")
        // Pastes the entry copied from the first group into the second group's files.
        click(hasContentDescription("Einfügen"))
        // Past the notification permission that the app's start asked for.
        shadowOf(rule.activity.application).clearNextStartedActivities()
        click("Probe.txt")
        // Opening the file starts a viewer activity on the application, and the wait polls until
        // one is queued.
        rule.waitUntil(10_000) { shadowOf(rule.activity.application).peekNextStartedActivity() != null }
        val opened = shadowOf(rule.activity.application).nextStartedActivity
        // Robolectric starts no provider of the manifest by itself.
        Robolectric.buildContentProvider(FileProvider::class.java).create(rule.activity.packageManager.resolveContentProvider(opened.data!!.authority!!, 0)!!)
        // The bytes read through the content Uri must equal the original file's bytes.
        assertArrayEquals(note.readBytes(), rule.activity.contentResolver.openInputStream(opened.data!!)!!.use { it.readBytes() })
        // The copy is named after the file, so the viewer learns its type.
        assertEquals("text/plain", opened.type)
        // The copy in the second group keeps the original's downloadUrl, and single also requires
        // that it is the only document there.
        assertEquals(file.getString("downloadUrl"), files(youth).single().getString("downloadUrl"))
    }

    /**
     * No billingEntitlements document is written here, unlike the first test.
     */
    @Test
    fun withoutEntitlementTheBillingMessageShowsAndNothingIsWritten() {
        openFiles("Chor")
        // The billing message shows as soon as the screen opens.
        waitFor(hasText("kein gemeinsamer Dateibereich freigeschaltet", substring = true))
        addFolder("Noten")
        addFile(File(rule.activity.cacheDir, "notiz.txt").apply { writeText("Probe") })
        // The message is still shown after the folder and file attempts.
        waitFor(hasText("kein gemeinsamer Dateibereich freigeschaltet", substring = true))
        // After both attempts, the subcollection must hold no documents.
        assertEquals(emptyList<DocumentSnapshot>(), files(choir))
    }
}
