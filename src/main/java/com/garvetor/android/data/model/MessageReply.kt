/*
 * Points a reply at its quoted message and keeps a short preview text of it.
 */
package com.garvetor.android.data.model

data class MessageReply(
    val messageId: String,
    val senderId: String,
    val senderName: String,
    val preview: String
)
