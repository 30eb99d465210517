/*
 * Maps one room booking to a Firestore document; defaults on every property let Firestore build it
 * without arguments.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.Exclude

/**
 * Firestore fills id from the document ID and never writes groupedRoomIds, because its getter is
 * excluded.
 */
data class RoomReservation(
    @DocumentId val id: String = "",
    val churchId: String = "",
    val roomId: String = "",
    val eventId: String? = null,
    val bookingGroupId: String? = null,
    @get:Exclude val groupedRoomIds: List<String> = emptyList(),
    val roomName: String = "",
    val title: String = "",
    val notes: String = "",
    val startDate: Timestamp? = null,
    val endDate: Timestamp? = null,
    val reservedBy: String = "",
    val reservedByName: String = "",
    val status: String = "pending",
    val createdAt: Timestamp? = null
)
