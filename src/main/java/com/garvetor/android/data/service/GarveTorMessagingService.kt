/*
 * Handles Firebase Cloud Messaging for the app: it keeps the device's push token in the signed-in
 * user's Firestore document and turns incoming pushes into local notifications. For each incoming
 * message, it first tries to record chat delivery in Firestore, then builds and posts a
 * notification. registerToken keeps the last uid and token pair in shared preferences, so that a
 * token left under an earlier user or an older token can be removed before the current one is
 * added.
 */
package com.garvetor.android.data.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garvetor.android.MainActivity
import com.garvetor.android.R
import java.util.concurrent.TimeUnit

class GarveTorMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        registerToken(token, this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // This runs before the permission check, so delivery is confirmed even when no
        // notification can be shown. Its Firestore awaits block this thread for up to 3 seconds
        // each.
        acknowledgeChatDelivery(message.data)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Recreating an existing channel does not reset its importance, so calling this for every
        // message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "GarveTor", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, which simply opens MainActivity.
        val tap = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The title falls back from the notification payload to data "title" to "GarveTor". The
        // body falls back to data "body" and then to empty text.
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(message.notification?.title ?: message.data["title"] ?: "GarveTor")
            .setContentText(message.notification?.body ?: message.data["body"].orEmpty())
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.notification?.body ?: message.data["body"]))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        val messageId = message.data["messageId"]
        // With a chat messageId, group "g1" and message "m7" give "g1:m7".hashCode(), so a
        // repeated push for the same message replaces its notification. Without one, the FCM
        // message id is hashed, and failing that the current time truncated to Int is used.
        val notificationId = messageId
            ?.let { "${message.data["groupId"]}:$it".hashCode() }
            ?: message.messageId?.hashCode()
            ?: System.currentTimeMillis().toInt()
        manager.notify(notificationId, notification)
    }

    /** Bestätigt die Zustellung einer Chatnachricht, wenn der Nutzer Mitglied und Empfänger ist. */
    private fun acknowledgeChatDelivery(data: Map<String, String>) {
        if (data["type"] != "chat_message") return
        // A slash would be read by document() as a path separator, so such ids are dropped.
        val groupId = data["groupId"]?.takeIf { it.isNotBlank() && '/' !in it } ?: return
        val messageId = data["messageId"]?.takeIf { it.isNotBlank() && '/' !in it } ?: return
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        val userId = currentUser.uid
        try {
            val firestore = FirebaseFirestore.getInstance()
            val group = firestore.collection("groups").document(groupId)
            // A timeout or a failed read lands in the catch below. A missing or non-list memberIds
            // counts as no membership.
            val memberIds = Tasks.await(group.get(), 3, TimeUnit.SECONDS).get("memberIds") as? List<*>
            if (memberIds.orEmpty().contains(userId).not()) return
            val document = group.collection("messages").document(messageId)
            val snapshot = Tasks.await(document.get(), 3, TimeUnit.SECONDS)
            // The sender never acknowledges their own message.
            if (!snapshot.exists() || snapshot.getString("senderId") == userId) return
            @Suppress("UNCHECKED_CAST")
            val recipients = snapshot.get("recipientIds") as? List<String>
            // A null recipientIds means every member is a recipient; only an explicit list
            // excludes users.
            if (recipients != null && recipients.contains(userId).not()) return
            val delivered = snapshot.get("deliveredTo") as? List<*>
            if (delivered.orEmpty().contains(userId)) return
            // arrayUnion adds the uid without duplicating it if another acknowledgement arrived
            // first.
            Tasks.await(document.update("deliveredTo", FieldValue.arrayUnion(userId)), 3, TimeUnit.SECONDS)
        } catch (error: Exception) {
            Log.w("GarveTorPush", "Zustellbestätigung wird beim nächsten Sync erneut versucht", error)
        }
    }

    companion object {
        const val CHANNEL = "garvetor_updates"

        fun registerToken(token: String, context: Context) {
            FirebaseMessaging.getInstance().subscribeToTopic("all_members")
            val userId = FirebaseAuth.getInstance().currentUser?.uid
            val preferences = context.getSharedPreferences("garvetor_push", Context.MODE_PRIVATE)
            val previousUser = preferences.getString("uid", null)
            val previousToken = preferences.getString("token", null)
            // If stored uid "A" had token "t1" and user "B" now signs in, "t1" is removed from A's
            // document. This removal is not awaited.
            if (previousUser != null && previousToken != null && (previousUser != userId || previousToken != token)) {
                FirebaseFirestore.getInstance().collection("users").document(previousUser)
                    .update("androidFcmTokens", FieldValue.arrayRemove(previousToken))
            }
            // The pair is stored even when nobody is signed in, with a null uid.
            preferences.edit().putString("uid", userId).putString("token", token).apply()
            userId ?: return
            val userDocument = FirebaseFirestore.getInstance().collection("users").document(userId)
            // The merge creates the user document if it is missing, and arrayUnion keeps the token
            // list free of duplicates.
            userDocument
                .set(mapOf("androidFcmTokens" to FieldValue.arrayUnion(token)), SetOptions.merge())
                .addOnFailureListener { Log.w("GarveTorPush", "Token konnte nicht gespeichert werden", it) }
        }
    }
}
