/*
 * Three Compose tests drive MainActivity through chats between two users of a church created for
 * each test, switching the signed-in account mid-test and checking Firestore after each step. The
 * first covers a direct chat with read receipts, a reply, a reaction, an edit, a delete, a
 * forward, and a hide-for-me kept both locally and in the profile. The second covers a group poll
 * whose single vote moves and which stops taking votes at its end, plus a chat event that appears
 * in the calendar. The third covers a read-only channel where only its writer can post text and a
 * picture. The rule chain starts FunctionsStandIn, writes the church, and creates both accounts
 * with profiles before the activity launches. The helpers below wrap waiting, clicking and
 * Firestore reads in runBlocking.
 */
package com.garvetor.android.ui.screens.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.garvetor.android.MainActivity
import com.garvetor.android.data.service.HiddenChatMessagesStore
import com.garvetor.android.data.service.PrivateAccess
import com.garvetor.stubs.functions.FunctionsStandIn
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.net.URL
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A screen tall enough for a whole chat
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class ChatScreenTest {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    // Each test has its own church, so the stand-ins' data of other tests stays out of sight.
    private val churchId = "church-" + UUID.randomUUID()
    /**
     * Maps each first name to its uid. before() fills it and uid() reads it.
     */
    private val users = mutableMapOf<String, String>()

    val rule = createAndroidComposeRule<MainActivity>()

    // Ben and Anna (church admin) exist, and Anna is signed in before the app starts.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking {
            FunctionsStandIn.start()
            db.collection("churches").document(churchId).set(mapOf("name" to "Gemeinde Nord")).await()
            // Creating an account signs it in, so Anna, created last, is the current user when the
            // activity starts.
            for ((name, role) in listOf("Ben Kurz" to "member", "Anna Berg" to "admin")) {
                // The first name plus churchId makes the address unique per test, and
                // signInAndOpen rebuilds it the same way.
                auth.createUserWithEmailAndPassword("${name.substringBefore(' ')}.$churchId@example.org", "geheim123").await()
                val uid = auth.currentUser!!.uid
                users[name.substringBefore(' ')] = uid
                db.collection("profiles").document(uid).set(mapOf("fullName" to name, "churchId" to churchId, "role" to role)).await()
            }
        }
    }).around(rule)

    // The launch overlay takes the first taps until it has faded.
    @Before
    fun overlayGone() = rule.mainClock.advanceTimeBy(2_000)

    /**
     * getValue throws for any name that before() did not create.
     */
    private fun uid(name: String) = users.getValue(name)

    // A group of Anna (its admin) and Ben, as the group's creation writes it.
    private fun group(name: String, extra: Map<String, Any?> = emptyMap()): DocumentReference = db.collection("groups").document().also {
        runBlocking {
            it.set(mapOf("churchId" to churchId, "name" to name, "memberIds" to listOf(uid("Anna"), uid("Ben")), "adminIds" to listOf(uid("Anna")),
                "isDirect" to false, "isChannel" to false, "lastMessageAt" to Timestamp.now()) + extra).await()
        }
    }

    /**
     * Each call reads the document anew from Firestore, blocking until it arrives.
     */
    private fun doc(reference: DocumentReference): DocumentSnapshot = runBlocking { reference.get().await() }

    private fun messages(group: DocumentReference): List<DocumentSnapshot> = runBlocking { group.collection("messages").get().await() }.documents

    /**
     * single() throws unless exactly one message has this text, so an edited message must be
     * looked up by its new text.
     */
    private fun message(group: DocumentReference, text: String) = messages(group).single { it.getString("text") == text }

    // Idles the main looper between checks, where the app's coroutines and listeners run.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    /**
     * Waits match substrings by default, while click matches the whole text by default.
     */
    private fun waitForText(text: String, substring: Boolean = true) =
        waitFor { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        // Only clickable nodes match, and onNode needs exactly one of them.
        rule.onNode(hasText(text, substring) and hasClickAction()).performClick()
    }

    private fun longPress(text: String) {
        waitForText(text, substring = false)
        // A long press on the message opens the menu whose entries the tests then click.
        rule.onNode(hasText(text)).performTouchInput { longClick() }
    }

    private fun send(text: String) {
        // The composer is the text field outside any dialog. The edit dialog has a text field of
        // its own.
        rule.onNode(hasSetTextAction() and !hasAnyAncestor(isDialog())).performTextInput(text)
        rule.onNode(hasContentDescription("Senden")).performClick()
        // Waits for the text in a node that is not a text field, meaning the sent message shows
        // and not only the composer.
        waitFor { rule.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun back() {
        // The back dispatcher is called on the UI thread. waitForIdle then lets the screen settle.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    // The tab is reopened through the Feed tab, so it composes again for the signed-in user.
    private fun signInAndOpen(name: String, tab: String) {
        // Signing in replaces the current user while the activity keeps running.
        runBlocking { auth.signInWithEmailAndPassword("$name.$churchId@example.org", "geheim123").await() }
        click("Feed")
        click(tab)
    }

    @Test
    fun directChatBothWaysWithReplyReactionEditDeleteForwardAndHide() {
        val choir = group("Chor")
        click("Chat")
        rule.onNode(hasContentDescription("Neuer Chat") and hasClickAction()).performClick()
        click("Ben Kurz")
        send("Hallo Ben")
        // The direct chat's id is "direct_" followed by both uids sorted and joined with "_", so
        // either side gets the same id. For uids "b7" and "a3" the id is "direct_a3_b7".
        val chat = db.collection("groups").document("direct_" + listOf(uid("Anna"), uid("Ben")).sorted().joinToString("_"))
        back()

        // Ben reads it, answers it and reacts to it.
        signInAndOpen("Ben", "Chat")
        click("Anna Berg")
        // readBy gains Ben's uid once he has the chat open.
        waitFor { uid("Ben") in message(chat, "Hallo Ben").get("readBy") as List<*> }
        longPress("Hallo Ben")
        click("Antworten")
        send("Hallo Anna")
        longPress("Hallo Ben")
        click("\ud83d\udc4d")
        // reactions maps each reacting user's uid to the string they picked, one entry per user.
        waitFor { message(chat, "Hallo Ben").get("reactions") == mapOf(uid("Ben") to "\ud83d\udc4d") }
        // The reply's replyTo map holds the id of the message it answers.
        assertEquals(message(chat, "Hallo Ben").id, (message(chat, "Hallo Anna").get("replyTo") as Map<*, *>)["messageId"])
        back()

        // Anna sees her message read and the answer, which she reads in turn.
        signInAndOpen("Anna", "Chat")
        click("Ben Kurz")
        waitForText("Gelesen")
        waitForText("Anna Berg: Hallo Ben")
        waitFor { uid("Anna") in message(chat, "Hallo Anna").get("readBy") as List<*> }

        longPress("Hallo Ben")
        click("Bearbeiten")
        // The edit dialog's field is chosen, not the composer behind it.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Hallo Ben, wie geht's?")
        click("Speichern")
        waitForText("bearbeitet")
        val edited = message(chat, "Hallo Ben, wie geht's?")

        send("Tippfehler")
        longPress("Tippfehler")
        click("Löschen")
        // The confirmation's button, over the sheet's
        waitForText("Nachricht löschen?")
        // Two clickable "Löschen" nodes are present now. onLast takes the later one, the
        // confirmation's.
        rule.onAllNodes(hasText("Löschen") and hasClickAction()).onLast().performClick()
        waitForText("Nachricht gelöscht")
        // The deleted message keeps its document, flagged isDeleted, with its text removed.
        assertNull(messages(chat).single { it.getBoolean("isDeleted") == true }.getString("text"))

        longPress("Hallo Anna")
        click("Weiterleiten")
        click("Chor")
        // The forward adds a copy flagged isForwarded to the choir group and makes it that group's
        // last message text.
        waitFor { messages(choir).any { it.getString("text") == "Hallo Anna" && it.getBoolean("isForwarded") == true } }
        assertEquals("Hallo Anna", doc(choir).getString("lastMessageText"))

        // Hidden for Anna only: gone from her chat, still in Ben's.
        longPress("Hallo Ben, wie geht's?")
        click("Für mich löschen")
        waitFor { rule.onAllNodes(hasText("Hallo Ben, wie geht's?")).fetchSemanticsNodes().isEmpty() }
        // The local store holds, per user and chat, the set of hidden ids, which after this step
        // is only the edited message.
        assertEquals(setOf(edited.id), HiddenChatMessagesStore.load(uid("Anna"), chat.id))
        // The hidden ids are also written under the profile's hiddenChats. That write is awaited
        // by polling.
        waitFor {
            doc(db.collection("profiles").document(uid("Anna")).collection("hiddenChats").document(chat.id)).get("messageIds") == listOf(edited.id)
        }
        back()
        signInAndOpen("Ben", "Chat")
        click("Anna Berg")
        // Ben still sees the hidden message, since the hide applies only to Anna.
        waitForText("Hallo Ben, wie geht's?", substring = false)
    }

    @Test
    fun pollVotesMoveAndChatEventShowsInTheCalendar() {
        val choir = group("Chor")
        fun openChoir() = click("Chor")
        click("Gruppen")
        openChoir()
        rule.onNode(hasContentDescription("Mehr") and hasClickAction()).performClick()
        click("Umfrage")
        rule.onNode(hasSetTextAction() and hasText("Frage")).performTextInput("Wann proben wir?")
        rule.onNode(hasSetTextAction() and hasText("Option 1")).performTextInput("Freitag")
        rule.onNode(hasSetTextAction() and hasText("Option 2")).performTextInput("Samstag")
        // The second checkbox, "Mit Ende", gives the poll an end a day ahead.
        rule.onAllNodes(isToggleable())[1].performClick()
        click("Senden")
        waitForText("Endet am")
        // The lambda reads the poll again on every call, so each wait sees fresh data.
        val pollMessage = { messages(choir).single { it.get("poll") != null } }
        assertTrue((pollMessage().get("poll") as Map<*, *>)["endsAt"] as Timestamp > Timestamp.now())
        click("Freitag", substring = true)
        val poll = { (pollMessage().get("poll") as Map<*, *>)["options"] as List<*> }
        val voters = { option: Int -> (poll()[option] as Map<*, *>)["voterIds"] }
        // voterIds lists uids in the order the votes came in.
        waitFor { voters(0) == listOf(uid("Anna")) }
        back()

        // Ben votes Freitag, then Samstag: a single-answer poll moves his vote.
        signInAndOpen("Ben", "Gruppen")
        openChoir()
        click("Freitag", substring = true)
        waitFor { voters(0) == listOf(uid("Anna"), uid("Ben")) }
        click("Samstag", substring = true)
        // In a single-answer poll, choosing Samstag also removes Ben from Freitag.
        waitFor { voters(0) == listOf(uid("Anna")) && voters(1) == listOf(uid("Ben")) }

        // Once its end has passed, the poll takes no more votes.
        runBlocking { pollMessage().reference.update("poll.endsAt", Timestamp(Date(System.currentTimeMillis() - 1_000))).await() }
        waitForText("Beendet", substring = false)
        click("Freitag", substring = true)
        waitForText("Diese Umfrage ist beendet.")
        // The rejected vote leaves Freitag with Anna alone.
        assertEquals(listOf(uid("Anna")), voters(0))
        back()

        signInAndOpen("Anna", "Gruppen")
        openChoir()
        rule.onNode(hasContentDescription("Mehr") and hasClickAction()).performClick()
        click("Termin")
        rule.onNode(hasSetTextAction() and hasText("Titel")).performTextInput("Chorprobe")
        rule.onNode(hasSetTextAction() and hasText("Ort")).performTextInput("Gemeindehaus")
        click("Senden")
        waitForText("\ud83d\udcc5 Chorprobe")
        // The chat event also created exactly one calendar event for this church; single() fails
        // on none or more.
        val event = runBlocking { db.collection("events").whereEqualTo("churchId", churchId).get().await() }.documents.single()
        assertEquals("Chorprobe", event.getString("title"))
        // The message's chatEvent has isChatOnly false, which goes with the event having reached
        // the events collection.
        assertEquals(false, (messages(choir).single { it.get("chatEvent") != null }.get("chatEvent") as Map<*, *>)["isChatOnly"])
        back()
        click("Kalender")
        waitForText("Chorprobe")
    }

    @Test
    fun readOnlyChannelLetsOnlyItsAdminWrite() {
        val channel = db.collection("channels").document()
        runBlocking {
            // Anna is the channel's only writer. The group below links to the channel through
            // channelId.
            channel.set(mapOf("name" to "Jugend", "churchId" to churchId, "memberIds" to listOf(uid("Anna"), uid("Ben")), "createdBy" to uid("Anna"),
                "writerIds" to listOf(uid("Anna")), "joinMode" to "public")).await()
        }
        val chat = group("Jugend", mapOf("isChannel" to true, "channelId" to channel.id, "isReadOnlyForMembers" to true))

        signInAndOpen("Ben", "Gruppen")
        click("Jugend")
        waitForText("Nur Admins können hier schreiben.")
        // Ben gets no text field at all, not just a disabled one.
        assertEquals(0, rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
        back()

        signInAndOpen("Anna", "Gruppen")
        click("Jugend")
        send("Willkommen")
        waitFor { doc(channel).getString("lastMessageText") == "Willkommen" }
        // recipientIds leaves out the sender, so only Ben is listed.
        assertEquals(listOf(uid("Ben")), message(chat, "Willkommen").get("recipientIds"))

        // A picture: its Storage link opens through the file function with the user's token.
        val picture = File(rule.activity.cacheDir, "bild.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        rule.onNode(hasContentDescription("Bild senden")).performClick()
        // Robolectric records the picker launch. receiveResult hands back the file as if the user
        // had chosen it.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitFor { doc(channel).getString("lastMessageText") == "📷 Foto" }
        // The picture message is the one with a non-empty mediaUrls list, and it holds a single
        // link.
        val url = (messages(chat).single { it.get("mediaUrls") != emptyList<String>() }.get("mediaUrls") as List<*>).single() as String
        assertTrue(url.startsWith("https://firebasestorage.googleapis.com/"))
        // Reads the link through PrivateAccess.connection on an IO dispatcher and compares the
        // bytes with the file that was sent.
        assertArrayEquals(picture.readBytes(), runBlocking(Dispatchers.IO) { PrivateAccess.connection(URL(url)).inputStream.use { it.readBytes() } })
    }
}
