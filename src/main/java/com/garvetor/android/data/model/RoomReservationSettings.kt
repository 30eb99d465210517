/*
 * Room reservation settings: a nullable list of permitted user IDs, empty by default.
 */
package com.garvetor.android.data.model

data class RoomReservationSettings(
    val permittedUserIds: List<String>? = emptyList()
)
