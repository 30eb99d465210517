package com.garvetor.android.data.service

import android.os.Looper
import android.provider.BaseColumns
import android.provider.MediaStore
import com.garvetor.stubs.functions.FunctionsStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatMediaAutoSaverTest {
    private val db = FirebaseFirestore.getInstance()

    @Test
    fun savesThePicturesOfAnOptedInChatButNoneOfAHiddenMessage() {
        FunctionsStandIn.start()
        val store = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("galerie${System.nanoTime()}@gemeinde.example", "geheim123").result
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val groupId = "g$uid"
        db.collection("groups").document(groupId).set(mapOf("name" to "Chor", "memberIds" to listOf(uid, "anna"), "adminIds" to listOf("anna")))
        shadowOf(Looper.getMainLooper()).idle()

        ChatMediaSavePreferences.setEnabled(uid, groupId, true)
        ChatMediaAutoSaver.refresh()

        val picture = byteArrayOf(-1, -40, -1, -32, 1, 2, 3, 4)
        FirebaseStorage.getInstance().reference.child("chat_media/$groupId/bild.jpg").putBytes(picture, StorageMetadata.Builder().setContentType("image/jpeg").build())
        val url = "https://firebasestorage.googleapis.com/v0/b/files.example/o/chat_media%2F$groupId%2Fbild.jpg?alt=media"
        fun send(id: String) = db.collection("groups").document(groupId).collection("messages").document(id)
            .set(mapOf("senderId" to "anna", "mediaUrls" to listOf(url), "recipientIds" to listOf(uid), "sentAt" to FieldValue.serverTimestamp()))
        HiddenChatMessagesStore.save(uid, groupId, setOf("versteckt"))
        send("versteckt")
        shadowOf(Looper.getMainLooper()).idle()
        send("sichtbar")
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 10_000
        while (store.items.none { it.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0 } && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()

        val image = store.items.single()
        assertEquals("Pictures/GarveTor", image.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("image/jpeg", image.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertArrayEquals(picture, store.file(image.getAsLong(BaseColumns._ID)).readBytes())
    }
}
