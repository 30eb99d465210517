/*
 * Drives the app through Compose to switch on a group chat's gallery-saving toggle, then writes
 * two picture messages into Storage and Firestore the way a sender would, and checks what reaches
 * the media store. The rule chain prepares everything before MainActivity launches. It starts
 * FunctionsStandIn, registers TestMediaStore under the MediaStore authority, signs up a new user,
 * and writes her profile and a group she shares with "anna". One of the two message ids is marked
 * hidden through HiddenChatMessagesStore before its message arrives. The assertions then expect
 * exactly one stored item, the visible picture, with its path, MIME type and bytes.
 */
package com.garvetor.android.data.service

import android.provider.BaseColumns
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.garvetor.android.MainActivity
import com.garvetor.stubs.functions.FunctionsStandIn
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatMediaAutoSaverTest {
    private val db = FirebaseFirestore.getInstance()
    /**
     * The random suffix keeps this test's group, church id and account apart from data that other
     * tests leave in the same process.
     */
    private val groupId = "chor-" + UUID.randomUUID()
    private lateinit var uid: String
    private lateinit var store: TestMediaStore

    /**
     * This is not a rule on its own: it runs only as the inner part of chain, so the activity
     * starts after before() has finished.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    // Ruth is signed in before the app starts and shares the chat "Chor" with Anna.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking {
            FunctionsStandIn.start()
            // Registering under MediaStore.AUTHORITY sends the app's inserts, updates and file
            // opens for media to this in-memory provider, which the test then reads through store.
            store = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
            FirebaseAuth.getInstance().createUserWithEmailAndPassword("ruth.$groupId@example.org", "geheim123").await()
            uid = FirebaseAuth.getInstance().currentUser!!.uid
            db.collection("profiles").document(uid).set(mapOf("fullName" to "Ruth Neu", "churchId" to "c-$groupId", "role" to "member")).await()
            db.collection("groups").document(groupId).set(mapOf(
                "name" to "Chor", "churchId" to "c-$groupId", "memberIds" to listOf(uid, "anna"), "adminIds" to listOf("anna"),
                "isDirect" to false, "lastMessageAt" to Timestamp.now(),
            )).await()
            // runBlocking returns its last expression, and await() yields a nullable Void, so this
            // Unit keeps before() returning Unit as ExternalResource declares.
            Unit
        }
    }).around(rule)

    private fun click(text: String) {
        // Screens fill from Firestore listeners, so the helper polls for up to 10 s. It matches
        // only clickable nodes, so a plain label with the same text is not tapped.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(text) and hasClickAction()).performClick()
    }

    // Anna sends a picture message, as her app writes it: the picture's Storage link.
    private fun receivePicture(messageId: String, picture: ByteArray) {
        val reference = FirebaseStorage.getInstance().reference.child("chat_media/$groupId/$messageId.jpg")
        // Neither the upload nor the message write is awaited. waitForIdle below and the waitUntil
        // in the test give them time to finish.
        reference.putBytes(picture, StorageMetadata.Builder().setContentType("image/jpeg").build())
        val url = PrivateAccess.storageUrl(reference)
        db.collection("groups").document(groupId).collection("messages").document(messageId).set(mapOf(
            "senderId" to "anna", "mediaUrls" to listOf(url), "recipientIds" to listOf(uid), "sentAt" to FieldValue.serverTimestamp(),
        ))
        rule.waitForIdle()
    }

    @Test
    fun anOptedInChatsPictureLandsInTheGalleryButAHiddenMessagesDoesNot() {
        // Moves the test clock on by 2 s so the launch overlay no longer takes the taps.
        rule.mainClock.advanceTimeBy(2_000)
        click("Gruppen")
        click("Chor")
        rule.onNode(hasContentDescription("Mehr") and hasClickAction()).performClick()
        click("Gruppeneinstellungen")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Medien in der Galerie speichern")).fetchSemanticsNodes().isNotEmpty() }
        // onNode requires exactly one match, so the settings screen must show a single toggleable
        // node, the gallery switch.
        rule.onNode(isToggleable()).performClick()

        // The id is stored as hidden before its message exists, so that message arrives already
        // hidden.
        HiddenChatMessagesStore.save(uid, groupId, setOf("versteckt"))
        receivePicture("versteckt", byteArrayOf(1, 1, 1))
        // The two pictures have different bytes, so the final byte comparison shows which one was
        // saved.
        val picture = byteArrayOf(-1, -40, -1, -32, 1, 2, 3, 4)
        receivePicture("sichtbar", picture)
        // An item counts as finished once its IS_PENDING value is 0. Waiting for that rather than
        // for the insert keeps the comparison from reading a half-written file.
        rule.waitUntil(10_000) { store.items.any { it.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0 } }

        // single() fails if the hidden picture was also saved, so this one line checks both halves
        // of the test's claim.
        val image = store.items.single()
        assertEquals("Pictures/GarveTor", image.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("image/jpeg", image.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // The bytes are read from the cache file that TestMediaStore names after the _ID it
        // assigned on insert.
        assertArrayEquals(picture, store.file(image.getAsLong(BaseColumns._ID)).readBytes())
    }
}
