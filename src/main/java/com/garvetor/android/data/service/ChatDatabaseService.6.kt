package com.garvetor.android.data.service

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.garvetor.android.data.model.CalendarEvent
import com.garvetor.android.data.model.Message
import kotlinx.coroutines.tasks.await

class ChatDatabaseService(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val currentUserId: () -> String? = { FirebaseAuth.getInstance().currentUser?.uid }
) {

    companion object {
        @Volatile
        private var instance: ChatDatabaseService? = null

        fun getInstance(): ChatDatabaseService {
            return instance ?: synchronized(this) {
                instance ?: ChatDatabaseService().also { instance = it }
            }
        }
    }

    suspend fun sendMessage(
        groupId: String, message: Message, eventToSave: CalendarEvent?
    ): Result<Unit> {
        return try {
            val batch = db.batch()

            // 1. Event
            if (eventToSave != null) {
                // The event is written under the same ID both at the top level and under its
                // church, so both copies share one document ID.
                val eventRef = db.collection("events").document(eventToSave.id)
                batch.set(eventRef, eventToSave)
                val churchRef = db.collection("churches").document(eventToSave.churchId)
                    .collection("events").document(eventToSave.id)
                batch.set(churchRef, eventToSave)
            }

            // 2. Nachricht
            val msgRef = db.collection("groups").document(groupId)
                .collection("messages").document()

            val groupRef = db.collection("groups").document(groupId)
            // This read is outside the batch, so recipientIds reflect the member list at read
            // time, not at commit time.
            val group = groupRef.get().await()

            // ✅ WICHTIG: deliveredTo, readBy, senderAvatarUrl und Mentions hinzufügen
            val messageData = mutableMapOf<String, Any?>(
                "senderId" to message.senderId,
                "senderName" to message.senderName,
                "text" to (message.text ?: ""),
                "mediaUrls" to (message.mediaUrls ?: emptyList<String>()),
                "attachmentUrls" to (message.attachmentUrls ?: emptyList<String>()),
                "createdAt" to message.createdAt,
                "sentAt" to FieldValue.serverTimestamp()
            )

            // ✅ KRITISCH: recipientIds berechnen (alle Gruppenmitglieder außer Sender)
            val memberIds = group.get("memberIds") as? List<*>
            // Non-string entries are dropped and the sender is removed, e.g. memberIds [a, b, c]
            // with sender b gives [a, c]. A missing or non-list memberIds field gives an empty
            // list.
            val recipientIds = memberIds
                ?.filterIsInstance<String>()
                ?.filter { it != message.senderId }
                ?: emptyList()

            messageData["recipientIds"] = recipientIds

            // ✅ ZUSÄTZLICH: groupId
            messageData["groupId"] = groupId
            
            // ✅ WICHTIG: deliveredTo (leer für neue Nachricht) und readBy (Sender)
            messageData["deliveredTo"] = emptyList<String>()
            // The sender starts as the only reader, matching lastMessageReadBy in the group
            // summary.
            messageData["readBy"] = listOf(message.senderId)
            messageData["mentionedUserIds"] = message.mentionedUserIds ?: emptyList<String>()

            message.replyTo?.let { reply ->
                messageData["replyTo"] = mapOf(
                    "messageId" to reply.messageId,
                    "senderId" to reply.senderId,
                    "senderName" to reply.senderName,
                    "preview" to reply.preview.take(400)
                )
            }

            // ✅ Avatar-URL speichern
            message.senderAvatarUrl?.let { messageData["senderAvatarUrl"] = it }

            message.poll?.let { poll ->
                messageData["poll"] = mapOf(
                    "question" to poll.question,
                    "allowMultipleAnswers" to poll.allowMultipleAnswers,
                    "hideVoters" to poll.hideVoters,
                    "endsAt" to poll.endsAt,
                    "options" to poll.options.map { opt ->
                        mapOf(
                            "id" to opt.id,
                            "text" to opt.text,
                            "voterIds" to opt.voterIds
                        )
                    }
                )
            }
            message.chatEvent?.let { chatEvent ->
                messageData["chatEvent"] = mapOf(
                    "title" to chatEvent.title,
                    "description" to chatEvent.description,
                    "startDate" to chatEvent.startDate,
                    "endDate" to chatEvent.endDate,
                    "location" to chatEvent.location,
                    "imageUrl" to chatEvent.imageUrl,
                    "isChatOnly" to chatEvent.isChatOnly,
                    "headerLabel" to chatEvent.headerLabel
                )
            }

            message.todoListNotification?.let { todoList ->
                messageData["todoListNotification"] = mapOf(
                    "title" to todoList.title,
                    "createdBy" to todoList.createdBy,
                    "createdByName" to todoList.createdByName,
                    "createdAt" to todoList.createdAt,
                    "todoCount" to todoList.todoCount,
                    "preview" to todoList.preview,
                    "deadline" to todoList.deadline,
                    "assignmentMode" to todoList.assignmentMode,
                    "todoIds" to todoList.todoIds,
                    "assignedTo" to todoList.assignedTo,
                    "assignedToName" to todoList.assignedToName,
                    "volunteerIds" to todoList.volunteerIds,
                    "completed" to todoList.completed,
                    "completedAt" to todoList.completedAt,
                    "tasks" to todoList.tasks?.map { task ->
                        mapOf(
                            "id" to task.id,
                            "title" to task.title,
                            "assignmentMode" to task.assignmentMode,
                            "assignedUserId" to task.assignedUserId,
                            "assignedUserName" to task.assignedUserName,
                            "volunteerUserIds" to task.volunteerUserIds,
                            "deadline" to task.deadline,
                            "isCompleted" to task.isCompleted
                        )
                    }
                )
            }

            // The message ID comes from document() on the client, so lastMessageId below can refer
            // to it before the commit.
            batch.set(msgRef, messageData)

            // Channel (wenn vorhanden) und Gruppe aktualisieren
            val channelId = group.getString("channelId")?.takeIf { it.isNotBlank() }

            // ✅ WICHTIG: lastMessageReadBy mit Sender initialisieren
            val lastMessageText = when {
                // The first match wins, in this order: poll, chat event, to-do list, text, photo,
                // attachment, then an empty string.
                message.poll != null -> "📊 ${message.poll.question}"
                message.chatEvent != null -> "📅 ${message.chatEvent.title}"
                message.todoListNotification != null -> "✅ ${message.todoListNotification.title}"
                !message.text.isNullOrBlank() -> message.text
                message.mediaUrls?.isNotEmpty() == true -> "📷 Foto"
                message.attachmentUrls?.isNotEmpty() == true -> "📎 Datei"
                message.chatEvent != null -> "📅 ${message.chatEvent.title}"
                message.todoListNotification != null -> "📋 ${message.todoListNotification.title}"
                else -> ""
            }

            // The channel and the group receive this same map, so their last-message fields stay
            // identical.
            val updates = mapOf(
                "lastMessageAt" to message.createdAt,
                "lastMessageId" to msgRef.id,
                "lastMessageSenderName" to message.senderName,
                "lastMessageSenderId" to message.senderId,
                "lastMessageReadBy" to listOf(message.senderId), // Sender hat gelesen
                "lastMessageText" to lastMessageText
            )

            // A blank or absent channelId skips the channel update, and only the group is updated.
            if (channelId != null) {
                val channelRef = db.collection("channels").document(channelId)
                batch.update(channelRef, updates)
            }
            batch.update(db.collection("groups").document(groupId), updates)

            // The batch commits atomically, so the event copies, the message and the channel and
            // group summaries are written together or not at all. Firestore's update fails on a
            // missing document, so a channelId pointing to no channel document fails the whole
            // send.
            batch.commit().await()
            Result.success(Unit)
        } catch (e: Exception) {
            // Any exception becomes a failure result, including a failed group read, which happens
            // before anything is committed.
            Result.failure(e)
        }
    }

}
