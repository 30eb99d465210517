/*
 * Exercises the news feed under Robolectric on a tall 411dp × 1200dp screen, with the compose rule
 * launching MainActivity. A custom rule ahead of it names the church and account after the running
 * test method, so each test gets its own data, and grants canPostNews only to methods whose names
 * start with "poster". The tests drive Compose, pump the main looper inside waitFor so Firestore
 * listeners deliver, and read posts, attachments and comments back from Firestore. The three tests
 * cover a post with picture and poll plus reactions, votes and comments; notifications and the
 * watchword dialog; and a PDF page rendered through TestPdfRenderer.
 */
package com.garvetor.android.ui.screens.feed

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import com.garvetor.android.MainActivity
import com.garvetor.android.data.service.PrivateAccess
import com.garvetor.stubs.functions.FunctionsStandIn
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class FeedScreenTest {
    private val db = FirebaseFirestore.getInstance()
    /**
     * Both are set in the rule before each test body runs; reading them earlier throws.
     */
    private lateinit var churchId: String
    private lateinit var uid: String
    /**
     * This rule has no annotation; chain wraps it, so the activity launches only after evaluate
     * has written the setup data.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    // Before MainActivity starts: a church with the daily watchword on and a signed-in member of it,
    // with canPostNews for the tests whose names start with "poster".
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, description ->
        object : Statement() {
            // Every write finishes before base.evaluate(), which is where the compose rule
            // launches the activity.
            override fun evaluate() {
                FunctionsStandIn.start()
                // For posterCreatesPostWithPictureAndPollThenReactsVotesAndComments, the church id
                // becomes
                // "gemeinde-posterCreatesPostWithPictureAndPollThenReactsVotesAndComments".
                val name = description.methodName
                churchId = "gemeinde-$name"
                db.collection("churches").document(churchId).set(mapOf("name" to "St. Petri", "dailyWatchwordEnabled" to true)).done()
                FirebaseAuth.getInstance().createUserWithEmailAndPassword("$name@example.org", "geheim123").done()
                uid = FirebaseAuth.getInstance().currentUser!!.uid
                // Only the first test's name starts with "poster"; the two member tests get an
                // empty permission map.
                val rights = if (name.startsWith("poster")) mapOf("canPostNews" to true) else emptyMap()
                db.collection("profiles").document(uid).set(mapOf(
                    "fullName" to "Anna Berg", "churchId" to churchId, "role" to "member", "customPermissions" to rights
                )).done()
                base.evaluate()
            }
        }
    }).around(rule)

    // The stand-ins finish their tasks at once; await only hands the result over.
    private fun <T> Task<T>.done(): T = runBlocking { await() }

    // Listeners answer through the main looper, uploads through the functions stand-in's thread.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForText(text: String) = waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    // The launch overlay leaves after its delay on the test clock.
    private fun launched() = rule.mainClock.advanceTimeBy(2_000)

    /**
     * single requires exactly one post for this church, which holds because each test writes at
     * most one.
     */
    private fun post() = db.collection("posts").whereEqualTo("churchId", churchId).get().done().documents.single()

    /**
     * Among the attachment maps, exactly one must have type "poll"; its "json" string is parsed
     * into the poll object.
     */
    private fun poll() = JSONObject((post().get("attachments") as List<*>).map { it as Map<*, *> }.single { it["type"] == "poll" }["json"] as String)

    @Test
    fun posterCreatesPostWithPictureAndPollThenReactsVotesAndComments() {
        launched()
        rule.onNodeWithContentDescription("Beitrag erstellen").performClick()
        rule.onNodeWithText("Betreff").performTextInput("Sommerfest")
        rule.onNodeWithText("Text").performTextInput("Alle sind eingeladen.")
        // The picture comes back from the system picker as a file Uri.
        val picture = File(rule.activity.cacheDir, "fest.png").apply {
            // Writes the decoded Base64 bytes to a cache file that the picker result points at.
            writeBytes(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0))
        }
        rule.onNodeWithText("Bilder").performClick()
        val activity = shadowOf(rule.activity)
        // nextStartedActivityForResult takes the intent the picker was started with, and
        // receiveResult answers it with the file Uri.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        rule.onNodeWithText("1 Bild(er)").assertExists()
        // The poll switch has no text of its own, so it is found as the toggle that sits beside
        // the "Umfrage" label.
        rule.onNode(isToggleable() and hasAnySibling(hasText("Umfrage"))).performClick()
        rule.onNodeWithText("Frage").performTextInput("Welcher Tag?")
        rule.onNodeWithText("Option 1").performTextInput("Samstag")
        rule.onNodeWithText("Option 2").performTextInput("Sonntag")
        rule.onNodeWithText("Veröffentlichen").performClick()

        // The upload seals the picture through the functions stand-in, off the main thread.
        waitFor { rule.onAllNodes(hasText("Veröffentlichen")).fetchSemanticsNodes().isEmpty() }
        waitForText("Sommerfest")
        rule.onNodeWithText("Alle sind eingeladen.").assertExists()
        // The picture comes back from Storage through its sealed link.
        waitFor { rule.onAllNodes(hasContentDescription("Bild")).fetchSemanticsNodes().isNotEmpty() }
        val stored = post()
        assertEquals("Anna Berg", stored.getString("authorName"))
        // mediaUrls holds exactly one link, and imageUrl must repeat that same link.
        val mediaUrl = (stored.get("mediaUrls") as List<*>).single() as String
        assertEquals(mediaUrl, stored.getString("imageUrl"))
        // The Storage path comes from the link's "path" query parameter, and stored must return
        // non-null for it.
        assertNotNull(FirebaseStorage.getInstance().stored(Uri.parse(mediaUrl).getQueryParameter("path")!!))
        assertEquals("Welcher Tag?", poll().getString("question"))

        rule.onNodeWithContentDescription("Reagieren").performClick()
        rule.onNodeWithText("🙏").performClick()
        waitForText("🙏 1")
        // Reactions are stored as a map from user id to emoji, one entry here.
        assertEquals(mapOf(uid to "🙏"), post().get("reactions"))

        rule.onNodeWithText("Samstag").performClick()
        waitForText("✓ Samstag")
        val options = poll().getJSONArray("options")
        // The vote lands on the first option, since "Samstag" was entered as option 1.
        assertEquals(uid, options.getJSONObject(0).getJSONArray("voterIds").getString(0))
        // The other option must hold no voters.
        assertEquals(0, options.getJSONObject(1).getJSONArray("voterIds").length())

        rule.onNodeWithText("Kommentare öffnen").performClick()
        rule.onNodeWithText("Noch keine Kommentare.\nSchreibe den ersten!").assertExists()
        rule.onNodeWithText("Kommentar schreiben...").performTextInput("Ich bringe Kuchen mit.")
        rule.onNodeWithContentDescription("Senden").performClick()
        waitForText("Ich bringe Kuchen mit.")
        val comment = post().reference.collection("comments").get().done().documents.single()
        assertEquals("Ich bringe Kuchen mit.", comment.getString("content"))
        assertEquals(uid, comment.getString("authorId"))
        // Sending the comment also raises the post's comment count to 1.
        assertEquals(1L, post().getLong("commentCount"))
    }

    @Test
    fun memberWithoutRightReadsNotificationsAndTheWatchword() {
        launched()
        // The account has no canPostNews right, so the feed is empty and the create button is
        // absent.
        rule.onNodeWithText("Noch keine Beiträge im Feed").assertExists()
        rule.onNodeWithContentDescription("Beitrag erstellen").assertDoesNotExist()

        // A notification written for the user shows on the bell.
        val notification = db.collection("notifications").document()
        notification.set(mapOf("userId" to uid, "title" to "Neuer Termin", "body" to "Gemeindefest am Sonntag", "read" to false, "createdAt" to Timestamp.now())).done()
        // The bell carries the unread count as text; this waits until the count reads 1.
        waitFor { rule.onAllNodes(hasContentDescription("Benachrichtigungen") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
        // Opening the list marks it read, and the badge goes.
        rule.onNodeWithContentDescription("Benachrichtigungen").performClick()
        rule.onNodeWithText("Neuer Termin").assertExists()
        waitFor { rule.onAllNodes(hasContentDescription("Benachrichtigungen") and hasText("1")).fetchSemanticsNodes().isEmpty() }
        // Opening the list wrote read=true back to the notification document.
        assertEquals(true, notification.get().done().getBoolean("read"))
        Espresso.pressBack()
        waitFor { rule.onAllNodes(hasText("Neuer Termin")).fetchSemanticsNodes().isEmpty() }

        // The shipped watchwords hold Christmas Eve 2026; the dialog's date picker goes there.
        rule.onNodeWithText("Die Losungen").performClick()
        // The dialog's date button is labelled with today's date in the default locale's long
        // format.
        rule.onNode(hasClickAction() and hasText(DateFormat.getDateInstance(DateFormat.LONG).format(Date()))).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2026, 11, 24)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the looper lets the picker's callback run before the new text is awaited.
        shadowOf(Looper.getMainLooper()).idle()
        waitForText("Euch ist heute der Heiland geboren.")
        rule.onNodeWithText("Heiliger Abend").assertExists()
        rule.onNodeWithText("Lukas 2,11").assertExists()
    }

    @Test
    @Config(shadows = [TestPdfRenderer::class, TestPdfRenderer.Page::class])
    fun memberOpensAPostsTallDocumentPageInItsProportions() {
        launched()
        // A 100 × 1000 page has a width-to-height ratio of 0.1.
        TestPdfRenderer.pageWidth = 100
        TestPdfRenderer.pageHeight = 1000
        val plan = FirebaseStorage.getInstance().reference.child("posts/$churchId/plan.pdf")
        // Only a few header bytes are uploaded; the shadow renderer ignores the content.
        plan.putBytes("%PDF-1.4".toByteArray(), StorageMetadata.Builder().setContentType("application/pdf").build()).done()
        db.collection("posts").document().set(mapOf(
            "churchId" to churchId, "authorName" to "Pfarrer Lehmann", "content" to "Der Dienstplan", "createdAt" to Timestamp.now(),
            "documentUrl" to PrivateAccess.storageUrl(plan), "documentName" to "Dienstplan"
        )).done()
        waitForText("Dienstplan")
        rule.onNodeWithText("Dienstplan").performClick()
        // The shadow stores the bitmap once the app renders the page.
        waitFor { TestPdfRenderer.rendered != null }
        val page = TestPdfRenderer.rendered!!
        // 100 / 1000 = 0.1 within 0.01, so the bitmap the app chose keeps the page's proportions.
        assertEquals(0.1, page.width.toDouble() / page.height, 0.01)
    }
}
