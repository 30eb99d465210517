/*
 * Stores a comment on a post; createdAt defaults to the moment the object is built if not
 * supplied.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp

data class Comment(
    val id: String = "",
    val postId: String = "",
    val authorId: String = "",
    val authorName: String = "",
    val authorAvatarUrl: String? = null,
    val content: String = "",
    val createdAt: Timestamp = Timestamp.now()
)
