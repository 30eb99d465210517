/*
 * Exercises GarveTorMessagingService directly, without FCM, against the signed-in Firebase
 * account. Before each test a fresh account is signed up, and a group is written with one message
 * addressed to that account whose deliveredTo is empty. receive() calls onMessageReceived on a
 * background thread with a chat_message payload naming that group and message. The tests then read
 * back the message's deliveredTo, the users' androidFcmTokens arrays and the notifications posted.
 * Together they cover token storage and hand-over between accounts, delivery with and without
 * notification permission, and the permission request made by MainActivity.
 */
package com.garvetor.android.data.service

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import com.garvetor.android.MainActivity
import com.garvetor.android.R
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class GarveTorMessagingServiceTest {
    private val db = FirebaseFirestore.getInstance()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The shadow records every notification posted through the manager, so tests can count and
     * inspect them.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * create() runs the service's onCreate. Tests call its callbacks on this instance directly.
     */
    private val service = Robolectric.buildService(GarveTorMessagingService::class.java).create().get()
    private lateinit var uid: String

    // The stand-ins live as long as the process: each test signs in its own account and chat.
    @Before
    fun signedInWithAReceivedMessage() = runBlocking {
        // nanoTime gives each call its own address, because accounts persist across tests and this
        // method is also called in the middle of tests.
        val email = "push${System.nanoTime()}@gemeinde.example"
        // The sign-up result is discarded. The uid is read from currentUser, which the sign-up has
        // switched to the new account.
        uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "geheim123").await().let { FirebaseAuth.getInstance().currentUser!!.uid }
        db.collection("groups").document("g$uid").set(mapOf("memberIds" to listOf(uid, "sender"))).await()
        db.collection("groups").document("g$uid").collection("messages").document("m1")
            .set(mapOf("senderId" to "sender", "recipientIds" to listOf(uid), "deliveredTo" to emptyList<String>())).await()
        // runBlocking would otherwise return the nullable Void from await(), and JUnit accepts
        // only void @Before methods.
        Unit
    }

    // FCM hands messages to the service off the main thread.
    private fun receive() = thread {
        service.onMessageReceived(RemoteMessage.Builder("garvetor@fcm.googleapis.com").setMessageId("fcm-$uid").setData(mapOf(
            "type" to "chat_message", "groupId" to "g$uid", "messageId" to "m1", "title" to "Anna", "body" to "Hallo",
        )).build())
    }.join()

    /**
     * The message is fetched fresh from Firestore on each call, so the check sees what the service
     * wrote.
     */
    private fun deliveredTo() = runBlocking {
        db.collection("groups").document("g$uid").collection("messages").document("m1").get().await().get("deliveredTo")
    }

    @Test
    fun newTokenIsStoredAndAChatMessageIsConfirmedAndShown() = runBlocking {
        service.onNewToken("token-$uid")
        assertEquals(listOf("token-$uid"), db.collection("users").document(uid).get().await().get("androidFcmTokens"))

        // Granted here and denied in the last test, so each permission case of the service is
        // exercised.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        receive()
        assertEquals(listOf(uid), deliveredTo())
        // single() fails if the service posted no notification or more than one for the message.
        val notification = notifications.allNotifications.single()
        assertEquals(GarveTorMessagingService.CHANNEL, notification.channelId)
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        // savedIntent exposes the Intent wrapped in the PendingIntent, which shows that tapping
        // the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // After an account switch the token moves to the new user.
        val previous = uid
        // Signs up another account, which becomes the current user, so uid now names it while
        // previous keeps the first.
        signedInWithAReceivedMessage()
        service.onNewToken("token-$previous")
        // The old user's array is expected empty rather than missing, so the token is removed from
        // the document and the document itself stays.
        assertEquals(emptyList<String>(), db.collection("users").document(previous).get().await().get("androidFcmTokens"))
        assertEquals(listOf("token-$previous"), db.collection("users").document(uid).get().await().get("androidFcmTokens"))
    }

    private fun tokens(userId: String) = runBlocking {
        // Idling the main looper lets the app's work queued there, such as reacting to sign-in,
        // finish before the read.
        shadowOf(Looper.getMainLooper()).idle()
        (db.collection("users").document(userId).get().await().get("androidFcmTokens") as List<*>?).orEmpty()
    }

    // FCM issues the token at the first start, before anybody signs in; the app's start hands it on at every sign-in.
    @Test
    fun theAppMovesATokenIssuedSignedOutToWhoeverSignsInAndAsksForThePermission() = runBlocking {
        val auth = FirebaseAuth.getInstance()
        val first = uid
        val email = auth.currentUser!!.email!!
        auth.signOut()
        // Lets the sign-out reach the app's listeners first, so the token arrives while nobody is
        // signed in.
        shadowOf(Looper.getMainLooper()).idle()
        service.onNewToken("early-$first")
        auth.signInWithEmailAndPassword(email, "geheim123").await()
        // onNewToken ran while signed out, so only the later sign-in can have put the token on the
        // first account.
        assertTrue("early-$first" in tokens(first))

        auth.signOut()
        signedInWithAReceivedMessage()
        // Signing in the second account moves the same token: it leaves the first account's array
        // and joins the new one.
        assertFalse("early-$first" in tokens(first))
        assertTrue("early-$first" in tokens(uid))

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // setup() runs the activity through create, start and resume, during which it is expected
        // to ask for the denied permission.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun withoutNotificationPermissionOnlyTheDeliveryIsConfirmed() {
        // With the permission denied, the service should write only the deliveredTo confirmation.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        receive()
        assertEquals(listOf(uid), deliveredTo())
        assertEquals(0, notifications.allNotifications.size)
    }
}
