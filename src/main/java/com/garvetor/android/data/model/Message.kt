/*
 * Holds one chat message and derives two views from it: a receipt status for the sender and a
 * one-line German preview. receiptStatus compares the set of recipients with the deliveredTo and
 * readBy lists. actionPreview picks the first kind of content present, checking deletion first and
 * plain text before polls, events, to-do lists and media.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

data class Message(
    val id: String? = null,
    val senderId: String,
    val senderName: String,
    val senderAvatarUrl: String? = null,
    val text: String? = null,
    val mediaUrls: List<String>? = null,
    val attachmentUrls: List<String>? = null,
    val createdAt: Timestamp,
    val groupId: String? = null,
    val deliveredTo: List<String>? = null,
    val readBy: List<String>? = null,
    val poll: ChatPoll? = null,
    val chatEvent: ChatEventPayload? = null,
    val mentionedUserIds: List<String>? = null,
    val recipientIds: List<String>? = null,
    val pendingWrites: Boolean = false,
    val replyTo: MessageReply? = null,
    val reactions: Map<String, String>? = null,
    val editedAt: Timestamp? = null,
    @get:PropertyName("isDeleted")
    val isDeleted: Boolean? = null,
    val deletedAt: Timestamp? = null,
    val isForwarded: Boolean? = null,
    val todoListNotification: TodoListNotification? = null
) {
    /**
     * Uses members only when recipientIds is null, and drops the sender from either list. For
     * example, with recipients {a, b}, readBy [a] and deliveredTo [b], the status is DELIVERED but
     * not READ.
     */
    fun receiptStatus(members: List<String> = emptyList()): MessageReceiptStatus {
        if (pendingWrites) return MessageReceiptStatus.SENDING

        // Without explicit recipients, every group member except the sender counts
        val recipients = (recipientIds ?: members)
            .filter { it != senderId }
            .toSet()
        // This check is needed because containsAll on an empty set is always true. Without it, a
        // message with no other recipients would show READ.
        if (recipients.isEmpty()) return MessageReceiptStatus.SENT
        if ((readBy ?: emptyList()).containsAll(recipients)) return MessageReceiptStatus.READ

        // Readers also count as delivered, even when they are missing from deliveredTo.
        val delivered = (deliveredTo ?: emptyList()) + (readBy ?: emptyList())
        if (delivered.containsAll(recipients)) return MessageReceiptStatus.DELIVERED

        return MessageReceiptStatus.SENT
    }

    fun actionPreview(): String = when {
        isDeleted == true -> "Nachricht gelöscht"
        !text.isNullOrBlank() -> text
        poll != null -> "Umfrage: ${poll.question}"
        chatEvent != null -> "Termin: ${chatEvent.title}"
        todoListNotification != null -> "Aufgaben: ${todoListNotification.title}"
        !mediaUrls.isNullOrEmpty() -> "Foto / Video"
        else -> "Anhang"
    }
}
