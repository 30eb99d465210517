package com.garvetor.android.data.service

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.garvetor.android.data.model.ChatEventPayload
import com.garvetor.android.data.model.ChatGroup
import com.garvetor.android.data.model.ChatPoll
import com.garvetor.android.data.model.Message
import com.garvetor.android.data.model.MessageReply
import com.garvetor.android.data.model.PollOption
import com.garvetor.android.data.model.TodoListNotification

class ChatDatabaseService(private val db: FirebaseFirestore) {

    // ── Chat ──────────────────────────────────────────────────────────────────

    /**
     * Realtime listener for the chat groups the user is a member of. Ordered by lastMessageAt DESC.
     */
    fun listenToGroups(userId: String, callback: (List<ChatGroup>) -> Unit): ListenerRegistration =
        db.collection("groups")
            .whereArrayContains("memberIds", userId)
            .orderBy("lastMessageAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                // On a listener error the callback is skipped, so callers keep the last list they
                // received. A null snapshot yields an empty list.
                callback(snapshot?.documents?.mapNotNull { doc ->
                    parseGroup(doc.id, doc.data)
                } ?: emptyList())
            }

    private fun parseGroup(id: String, data: Map<String, Any?>?): ChatGroup? {
            // A document with no data, such as one that has been deleted, produces no group.
            if (data == null) return null
            // Any exception while building the group returns null, and mapNotNull in
            // listenToGroups then drops that group. The generic casts such as `as? List<String>`
            // are unchecked, so wrong element types do not throw here.
            return try {
                // A missing lastMessageAt falls back to the current time. Firestore's orderBy
                // leaves documents without that field out of the query anyway.
                ChatGroup(
                    id = id,
                    churchId = data["churchId"] as? String ?: "",
                    name = data["name"] as? String ?: "",
                    memberIds = data["memberIds"] as? List<String> ?: emptyList(),
                    isDirect = data["isDirect"] as? Boolean ?: false,
                    lastMessageAt = (data["lastMessageAt"] as? Timestamp)?.toDate()?.time ?: System.currentTimeMillis(),
                    lastMessageText = data["lastMessageText"] as? String,
                    lastMessageSenderName = data["lastMessageSenderName"] as? String,
                    memberNames = data["memberNames"] as? Map<String, String>,
                    memberAvatars = data["memberAvatars"] as? Map<String, String>,
                    lastMessageSenderId = data["lastMessageSenderId"] as? String,
                    lastMessageReadBy = data["lastMessageReadBy"] as? List<String>,
                    adminIds = data["adminIds"] as? List<String>,
                    description = data["description"] as? String,
                    groupImageUrl = data["groupImageUrl"] as? String,
                    isReadOnlyForMembers = data["isReadOnlyForMembers"] as? Boolean,
                    isChannel = data["isChannel"] as? Boolean,
                    channelId = data["channelId"] as? String,
                    filesEnabled = data["filesEnabled"] as? Boolean,
                    fileReaderIds = data["fileReaderIds"] as? List<String>,
                    fileWriterIds = data["fileWriterIds"] as? List<String>,
                )
            } catch (e: Exception) { null }
    }

    /**
     * Realtime listener for messages in a group. Ordered by createdAt ASC.
     *
     * [MetadataChanges.INCLUDE] is used so that the listener fires not only when
     * server-confirmed data changes, but also when a *local* pending write is added or
     * acknowledged.
     *
     * isPending is derived from the snapshot's pending writes, the absence of a sentAt
     * timestamp and the presence of recipientIds in the message document.
     */
    fun listenToMessages(groupId: String, callback: (List<Message>) -> Unit): ListenerRegistration =
        db.collection("groups").document(groupId).collection("messages")
            .orderBy("createdAt", Query.Direction.ASCENDING)
            .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
                if (error != null) return@addSnapshotListener
                // This uses map, not mapNotNull: parseMessage always returns a Message, so every
                // document in the snapshot appears in the list.
                callback(snapshot?.documents?.map { doc ->
                    val base = parseMessage(doc.id, doc.data)
                    // A message is pending when it has local writes not yet confirmed,
                    // has no sentAt timestamp yet and carries recipientIds.
                    base.copy(isPending = doc.metadata.hasPendingWrites() &&
                        doc.getTimestamp("sentAt") == null &&
                        doc.contains("recipientIds"))
                } ?: emptyList())
            }

    private fun parseMessage(id: String, data: Map<String, Any?>?): Message {
        // Only entries whose key and value are both strings are kept. Other pairs are dropped
        // silently rather than failing the message.
        val reactions = (data?.get("reactions") as? Map<*, *>)
            ?.entries?.mapNotNull { (k, v) ->
                if (k is String && v is String) k to v else null
            }
            ?.toMap()
        val editedAt = data?.get("editedAt") as? Timestamp
        val isDeleted = data?.get("isDeleted") as? Boolean
        val deletedAt = data?.get("deletedAt") as? Timestamp
        val isForwarded = data?.get("isForwarded") as? Boolean
        // A reply is built only when messageId is a string. Its other fields default to empty
        // strings.
        val replyTo = (data?.get("replyTo") as? Map<*, *>)?.let { r ->
            (r["messageId"] as? String)?.let { messageId ->
                MessageReply(
                    messageId = messageId,
                    senderId = r["senderId"] as? String ?: "",
                    senderName = r["senderName"] as? String ?: "",
                    preview = r["preview"] as? String ?: "",
                )
            }
        }
        // A missing createdAt becomes Timestamp.now(). A server timestamp still pending in a local
        // write reads as null by default, so the value can shift between snapshots until the
        // server confirms it. Blank text is stored as null.
        return Message(
            id = id,
            senderId = data?.get("senderId") as? String ?: "",
            senderName = data?.get("senderName") as? String ?: "",
            senderAvatarUrl = data?.get("senderAvatarUrl") as? String,
            text = (data?.get("text") as? String)?.takeIf { it.isNotBlank() },
            mediaUrls = data?.get("mediaUrls") as? List<String>,
            attachmentUrls = data?.get("attachmentUrls") as? List<String>,
            createdAt = data?.get("createdAt") as? Timestamp ?: Timestamp.now(),
            groupId = data?.get("groupId") as? String,
            deliveredTo = data?.get("deliveredTo") as? List<String>,
            readBy = data?.get("readBy") as? List<String>,
            poll = parsePoll(data?.get("poll") as? Map<String, Any?>),
            chatEvent = parseChatEvent(data?.get("chatEvent") as? Map<String, Any?>),
            mentionedUserIds = data?.get("mentionedUserIds") as? List<String>,
            recipientIds = data?.get("recipientIds") as? List<String>,
            replyTo = replyTo,
            reactions = reactions,
            editedAt = editedAt,
            isDeleted = isDeleted,
            deletedAt = deletedAt,
            isForwarded = isForwarded,
            todoListNotification = parseTodoListNotification(data?.get("todoListNotification") as? Map<String, Any?>),
        )
    }

    private fun parsePoll(pollData: Map<String, Any?>?): ChatPoll? {
        if (pollData == null) return null
        // A poll without an options list is treated as no poll at all. Missing question or flags
        // do not have this effect.
        val optionsList = pollData["options"] as? List<*> ?: return null
        val options = optionsList.map { opt ->
            val m = opt as Map<*, *>
            PollOption(
                id = m["id"] as? String ?: "",
                text = m["text"] as? String ?: "",
                voterIds = m["voterIds"] as? List<String> ?: emptyList(),
            )
        }
        return ChatPoll(
            question = pollData["question"] as? String ?: "",
            options = options,
            allowMultipleAnswers = pollData["allowMultipleAnswers"] as? Boolean ?: false,
            hideVoters = pollData["hideVoters"] as? Boolean ?: false,
            endsAt = pollData["endsAt"] as? Timestamp,
        )
    }

    private fun parseChatEvent(eventData: Map<String, Any?>?): ChatEventPayload? {
        if (eventData == null) return null
        // Missing startDate and endDate each default to now. If both are absent, the event starts
        // and ends at the same instant.
        return ChatEventPayload(
            title = eventData["title"] as? String ?: "",
            description = eventData["description"] as? String ?: "",
            startDate = eventData["startDate"] as? Timestamp ?: Timestamp.now(),
            endDate = eventData["endDate"] as? Timestamp ?: Timestamp.now(),
            location = eventData["location"] as? String,
            imageUrl = eventData["imageUrl"] as? String,
            isChatOnly = eventData["isChatOnly"] as? Boolean ?: false,
            headerLabel = eventData["headerLabel"] as? String,
        )
    }

}
