/*
 * Describes one church calendar event as read from Firestore, where nullable fields come back as
 * null when a stored document lacks them.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.PropertyName

/**
 * id is filled from the document ID on read; the isImported annotation sits on the getter to fix
 * the field name as written; roomIds stays null when absent, while roomReservationIds falls back
 * to empty.
 */
data class CalendarEvent(
    @DocumentId val id: String = "",
    val churchId: String = "",
    val title: String = "",
    val description: String = "",
    val startDate: com.google.firebase.Timestamp? = null,
    val endDate: com.google.firebase.Timestamp? = null,
    val createdAt: com.google.firebase.Timestamp? = null,
    val location: String? = null,
    val imageUrl: String? = null,
    val channelId: String? = null,
    val createdBy: String? = null,
    val roomIds: List<String>? = null,
    val roomReservationIds: List<String> = emptyList(),
    @get:PropertyName("isImported") val isImported: Boolean? = null
)
