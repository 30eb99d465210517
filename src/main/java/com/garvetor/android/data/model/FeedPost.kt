/*
 * Holds one feed post as an immutable record whose fields all have defaults, so Kotlin also
 * generates a no-argument constructor and any subset can be given.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp

/**
 * A post built without createdAt gets the time of construction from Timestamp.now(). The
 * attachments field defaults to null, while mediaUrls and attachmentUrls default to empty lists.
 */
data class FeedPost(
    val id: String = "",
    val authorId: String = "",
    val authorName: String = "",
    val authorImageUrl: String? = null,
    val churchId: String = "",
    val subject: String = "",
    val content: String = "",
    val createdAt: Timestamp = Timestamp.now(),
    val imageUrl: String? = null,
    val documentUrl: String? = null,
    val documentName: String? = null,
    val videoUrl: String? = null,
    val channel: String? = null,
    val reactions: Map<String, String> = emptyMap(),
    val commentCount: Int = 0,
    val poll: FeedPoll? = null,
    val churchName: String = "",
    val churchImageUrl: String? = null,
    val taggedChannelId: String? = null,
    val taggedChannelName: String? = null,
    val channelImageUrl: String? = null,
    val mediaUrls: List<String> = emptyList(),
    val attachmentUrls: List<String> = emptyList(),
    val attachments: List<Map<String, String>>? = null
)
