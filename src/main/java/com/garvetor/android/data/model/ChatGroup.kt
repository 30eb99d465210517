package com.garvetor.android.data.model

/**
 * The Boolean? flags keep null apart from false, so each reader must decide what a missing flag
 * means. Only churchId, name, memberIds, isDirect and lastMessageAt lack defaults and must be
 * passed; every other field, id included, defaults to null.
 */
data class ChatGroup(
    val id: String? = null,
    val churchId: String,
    val name: String,
    val memberIds: List<String>,
    val isDirect: Boolean,
    val lastMessageAt: Long,
    val lastMessageText: String? = null,
    val lastMessageSenderName: String? = null,
    val memberNames: Map<String, String>? = null,   // userId → displayName
    val memberAvatars: Map<String, String>? = null, // userId → avatar
    val lastMessageSenderId: String? = null,        // who sent the last message
    val lastMessageReadBy: List<String>? = null,    // userIds who have read the last message
    val adminIds: List<String>? = null,             // userIds who can manage the group/channel
    val description: String? = null,               // channel description
    val groupImageUrl: String? = null,             // channel image
    val isReadOnlyForMembers: Boolean? = null,     // true = only admins may post
    val isChannel: Boolean? = null,                // true = channel (vs regular group)
    val channelId: String? = null,
    val filesEnabled: Boolean? = null,              // whether channel Files are enabled
    val fileReaderIds: List<String>? = null,        // userIds who can view channel Files
    val fileWriterIds: List<String>? = null,        // userIds who can upload channel Files
)
