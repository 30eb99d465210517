package com.garvetor.android.data.model

/**
 * Treats "Hall  A" and " hall a" as the same key.
 */
fun roomNameKey(name: String): String {
    return name
        .trim()
        .replace(Regex("\\s+"), " ")
        .lowercase()
}

// Reservations of one event or one booking share a key; others stand alone.
fun RoomReservation.groupKey(): String {
    // An event id outranks a booking group id when both are set.
    eventId?.let { return "event:$it" }
    bookingGroupId?.let { return "booking:$it" }
    return "single:$id"
}

// Merges reservations with the same group key into one entry that lists all their rooms.
fun groupReservations(records: List<RoomReservation>): List<RoomReservation> {
    // Groups with a null startDate sort first.
    return records.groupBy { it.groupKey() }
        .values
        .map { group ->
            val first = group.first()
            // The first record keeps its id, dates and status for the merged entry.
            first.copy(
                roomName = group.map { it.roomName }.distinct().sorted().joinToString(", "),
                groupedRoomIds = group.map { it.roomId }.distinct()
            )
        }
        .sortedBy { it.startDate }
}
