package com.garvetor.android.data.service

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await
import java.util.Date
import kotlin.comparisons.compareBy

public class ChatDatabaseService public constructor(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val currentUserId: () -> String? = { FirebaseAuth.getInstance().currentUser?.uid },
) {
    suspend fun forwardMessages(
        sourceGroupId: String,
        messageIds: List<String>,
        targetGroupId: String,
    ) {
        val user = currentUserId() ?: throw IllegalArgumentException("Bitte melde dich an.")
        // Duplicates are removed before the 1 to 100 check, so the batch holds at most 100 message
        // writes plus one group update.
        val ids = messageIds.distinct()
        if (ids.isEmpty() || ids.size > 100) {
            throw IllegalArgumentException("Bitte wähle zwischen 1 und 100 Nachrichten aus.")
        }
        val sourceGroup = db.collection("groups").document(sourceGroupId)
        val targetGroup = db.collection("groups").document(targetGroupId)
        // Source.SERVER makes these reads fail instead of using cached data when the server can't
        // be reached.
        val source = sourceGroup.get(Source.SERVER).await()
        val target = targetGroup.get(Source.SERVER).await()
        val sourceMembers = source.get("memberIds") as? List<*> ?: emptyList<Any>()
        val targetMembers = (target.get("memberIds") as? List<*> ?: emptyList<Any>()).filterIsInstance<String>()
        val canAccess =
            sourceMembers.contains(user) &&
                targetMembers.contains(user) &&
                target.getBoolean("isChannel") != true &&
                (target.getBoolean("isReadOnlyForMembers") != true ||
                    (target.get("adminIds") as? List<*>)?.contains(user) == true)
        if (!canAccess) {
            throw IllegalArgumentException("In diesen Chat kannst du nicht weiterleiten.")
        }
        val originals =
            ids.map { id ->
                val snap = sourceGroup.collection("messages").document(id).get(Source.SERVER).await()
                if (!snap.exists() || snap.getBoolean("isDeleted") == true) {
                    throw IllegalArgumentException("Eine Nachricht wurde inzwischen gelöscht.")
                }
                snap
            }.sortedWith(compareBy(::forwardSortKeyOne, ::forwardSortKeyTwo))
        val profile = db.collection("profiles").document(user).get(Source.SERVER).await()
        // Checks again after the awaits, so nothing is written if the signed-in user changed in
        // the meantime.
        if (!profile.exists() || currentUserId() != user) {
            throw IllegalArgumentException("Bitte melde dich erneut an.")
        }
        val senderName = profile.getString("fullName") ?: "Mitglied"
        val batch = db.batch()
        val base = System.currentTimeMillis()
        originals.forEachIndexed { index, snapshot ->
            val data = (snapshot.data ?: emptyMap()).toMutableMap()
            // Drops the original's delivery, read, reply, reaction and edit state; fresh values
            // for some of these are set below.
            listOf("deliveredTo", "readBy", "recipientIds", "sentAt", "replyTo", "reactions", "editedAt", "isDeleted", "deletedAt", "mentionedUserIds", "pendingWrites").forEach { data.remove(it) }
            data["senderId"] = user
            data["senderName"] = senderName
            // Removes the copied avatar when the profile has none, so the original sender's avatar
            // isn't kept.
            profile.getString("avatarUrl")?.let { data["senderAvatarUrl"] = it } ?: data.remove("senderAvatarUrl")
            data["groupId"] = targetGroupId
            // Each copy gets base plus its index in milliseconds, so the sorted order survives,
            // e.g. base 1000 gives 1000, 1001, 1002.
            val timestamp = Timestamp(Date(base + index))
            data["createdAt"] = timestamp
            data["sentAt"] = FieldValue.serverTimestamp()
            data["recipientIds"] = targetMembers.filter { it != user }
            data["deliveredTo"] = emptyList<String>()
            data["readBy"] = listOf(user)
            data["isForwarded"] = true
            (data["poll"] as? Map<*, *>)?.let { poll ->
                val next = poll.entries.filter { it.key is String }.associate { it.key as String to it.value }.toMutableMap()
                // Votes are cleared on every option, and options that aren't maps are dropped.
                val options = (poll["options"] as? List<*>)?.mapNotNull { option ->
                    (option as? Map<*, *>)?.entries?.filter { it.key is String }?.associate { it.key as String to it.value }?.toMutableMap()?.also { it["voterIds"] = emptyList<String>() }
                } ?: emptyList()
                next["options"] = options
                data["poll"] = next
            }
            (data["todoListNotification"] as? Map<*, *>)?.let { todo ->
                val title = todo["title"] as? String ?: "Aufgaben"
                val tasks = (todo["tasks"] as? List<*>)?.mapNotNull { (it as? Map<*, *>)?.get("title") as? String }.orEmpty()
                // Replaces any existing text with a plain copy of the task titles.
                data["text"] = "Aufgaben (Kopie): $title\n${tasks.joinToString("\n")}"
                data.remove("todoListNotification")
            }
            (data["sharedLocation"] as? Map<*, *>)?.let { location ->
                val next = location.entries
                    .filter { it.key is String && it.key !in setOf("expiresAt", "userId", "groupId") }
                    .associate { it.key as String to it.value }
                    .toMutableMap()
                // Expiry, user and group keys are dropped and the share becomes one-time.
                next["shareMode"] = "oneTime"
                data["sharedLocation"] = next
            }
            val reference = targetGroup.collection("messages").document()
            batch.set(reference, data)
            // Only the last message in sorted order sets the group's preview and its
            // lastMessageAt.
            if (index == originals.lastIndex) {
                val text = (data["text"] as? String).orEmpty()
                val preview =
                    when {
                        text.isNotBlank() -> data["text"] as String
                        data["poll"] is Map<*, *> -> "📊 ${(data["poll"] as Map<*, *>)["question"] as? String ?: "Umfrage"}"
                        data["chatEvent"] is Map<*, *> -> "📅 ${(data["chatEvent"] as Map<*, *>)["title"] as? String ?: "Termin"}"
                        data["mediaUrls"] is List<*> -> "📷 Foto"
                        else -> "📎 Datei"
                    }
                batch.update(
                    targetGroup,
                    mapOf(
                        "lastMessageAt" to timestamp,
                        "lastMessageId" to reference.id,
                        "lastMessageText" to preview,
                        "lastMessageSenderName" to senderName,
                        "lastMessageSenderId" to user,
                        "lastMessageReadBy" to listOf(user),
                    ),
                )
            }
        }
        // Batch commit applies all copies and the group update together, or none.
        batch.commit().await()
    }

}

/**
 * Sorts by sentAt, falling back to createdAt, in epoch milliseconds; a message with neither goes
 * last via Long.MAX_VALUE.
 */
private fun DocumentSnapshot.forwardSortKeyOne(): Comparable<*> =
    ((getTimestamp("sentAt") ?: getTimestamp("createdAt"))?.toDate()?.time ?: Long.MAX_VALUE)

/**
 * Tie-breaker, so messages with equal times keep a stable order by document id.
 */
private fun DocumentSnapshot.forwardSortKeyTwo(): Comparable<*> =
    id
