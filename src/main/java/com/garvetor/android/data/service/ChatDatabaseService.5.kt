package com.garvetor.android.data.service

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

class ChatDatabaseService(
    private val db: FirebaseFirestore,
    private val currentUserId: () -> String?,
) {
    /**
     * Ändert bzw. löscht eine eigene Nachricht, transaktional: nur Mitglieder, nur der Absender
     * selbst, nie nach dem Löschen, Reaktionen ausgenommen (max. eine pro Mitglied, nochmal tippen
     * zurückzieht).
     */
    suspend fun changeMessage(
        groupId: String,
        messageId: String,
        text: String? = null,
        deleting: Boolean = false,
        reaction: String? = null
    ) {
        // Throws when no user is signed in.
        val uid = requireNotNull(currentUserId())
        val groupRef = db.collection("groups").document(groupId)
        val messageRef = groupRef.collection("messages").document(messageId)
        // All reads (group, message) happen before any write, as Firestore transactions require;
        // the block may rerun on contention, so it only touches the transaction.
        db.runTransaction { transaction ->
            val groupSnapshot = transaction.get(groupRef)
            val memberIds = groupSnapshot.get("memberIds") as? List<*>
            if (memberIds == null || !memberIds.contains(uid)) {
                throw IllegalArgumentException("Du bist kein Mitglied dieses Chats.")
            }
            val existing = transaction.get(messageRef)
            if (!existing.exists() || existing.getBoolean("isDeleted") == true) {
                throw IllegalArgumentException("Diese Nachricht wurde bereits gelöscht.")
            }
            val update = mutableMapOf<String, Any>()
            // Reactions skip the sender check, so any member may react to any message.
            if (reaction != null) {
                val allowedEmoji = listOf("❤️", "👍", "🙏", "😂", "😮", "😢")
                require(allowedEmoji.contains(reaction))
                val current = (existing.get("reactions") as? Map<*, *>)
                    ?.mapNotNull { (k, v) -> if (k is String && v is String) k to v else null }
                    ?.toMap()
                    ?.toMutableMap()
                    ?: mutableMapOf()
                // Keyed by uid, so each member holds at most one reaction; tapping the same emoji
                // again removes it, a different one replaces it.
                if (current[uid] == reaction) current.remove(uid) else current[uid] = reaction
                update["reactions"] = current
            } else {
                if (existing.getString("senderId") != uid) {
                    throw IllegalArgumentException("Du kannst nur eigene Nachrichten ändern.")
                }
                if (deleting) {
                    update["isDeleted"] = true
                    update["deletedAt"] = FieldValue.serverTimestamp()
                    // Deleting strips all content fields but keeps the document as a placeholder
                    // marked isDeleted.
                    listOf(
                        "reactions", "text", "mediaUrls", "attachmentUrls",
                        "poll", "chatEvent", "todoListNotification", "sharedLocation",
                        "mentionedUserIds", "replyTo"
                    ).forEach { update[it] = FieldValue.delete() }
                } else {
                    val newTextTrimmed = requireNotNull(text).trim()
                    // Blank text, or any message carrying a poll, event, to-do or location, cannot
                    // be edited.
                    val isNormalText = newTextTrimmed.isNotBlank() &&
                        listOf("poll", "chatEvent", "todoListNotification", "sharedLocation")
                            .all { attribute -> existing.get(attribute) == null }
                    if (!isNormalText) {
                        throw IllegalArgumentException("Dieser Nachrichtentyp lässt sich nicht als Text bearbeiten.")
                    }
                    update["text"] = newTextTrimmed
                    update["editedAt"] = FieldValue.serverTimestamp()
                    // Erwähnungen aus dem neuen Text neu erkennen.
                    val memberNames = groupSnapshot.get("memberNames") as? Map<*, *>
                    // Mentions are rebuilt, not merged: with memberNames {u1: "Ann"}, "hi @Ann"
                    // yields [u1] and "hi" yields [].
                    update["mentionedUserIds"] = memberNames?.mapNotNull { (memberUid, name) ->
                        if (name is String && newTextTrimmed.contains("@$name")) memberUid as? String else null
                    } ?: emptyList<String>()
                }
            }
            transaction.update(messageRef, update)
            // Ist dies die letzte Nachricht der Gruppe, zeigt die Vorschau in der Chat-Liste keinen
            // veralteten Text mehr, und im Kanal (lastMessageText ist dort denormalisiert) ebenso.
            if (reaction == null && groupSnapshot.getString("lastMessageId") == messageId) {
                val previewText = if (deleting) "Nachricht gelöscht" else (text?.trim() ?: "")
                transaction.update(groupRef, "lastMessageText", previewText)
                val channelId = groupSnapshot.getString("channelId")
                if (!channelId.isNullOrBlank()) {
                    transaction.update(
                        db.collection("channels").document(channelId),
                        "lastMessageText", previewText
                    )
                }
            }
            true
        }.await()
    }

}
