/*
 * Stores a church room; Firestore fills id from the document ID, and capacity and createdAt may be
 * null.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

data class ChurchRoom(
    val churchId: String = "",
    @DocumentId val id: String = "",
    val name: String = "",
    val details: String = "",
    val capacity: Int? = null,
    val createdAt: Timestamp? = null
)
