package com.garvetor.android.ui.screens.calendar

import com.garvetor.android.data.model.RoomReservation

/** A reservation with its column index and the total number of columns. */
data class ReservationColumnItem(
    val reservation: RoomReservation,
    val columnIndex: Int,
    val totalColumns: Int
)
