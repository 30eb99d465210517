/*
 * Validates a batch of room reservations, checks them against confirmed reservations already
 * stored for the same rooms, and writes them, plus optional event fields, in one Firestore
 * transaction. Each touched room has a lock document whose revision is read before the conflict
 * scan and compared inside the transaction. If any revision moved, the whole read-and-write cycle
 * repeats, up to five attempts. Error messages are German user-facing strings.
 */
package com.garvetor.android.data.service

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.garvetor.android.data.model.RoomReservation
import kotlinx.coroutines.tasks.await

/**
 * Writes room reservations atomically with the event.
 */
class RoomBookingService(private val db: FirebaseFirestore) {
    suspend fun commit(
        bookings: List<RoomReservation>,
        churchId: String,
        eventId: String? = null,
        fields: Map<String, Any>? = null,
        removing: List<RoomReservation> = emptyList()
    ) {
        // A booking is rejected if it belongs to another church, has a blank room, lacks either
        // date, or has a start not strictly before its end.
        fun invalid(b: RoomReservation) = b.churchId != churchId || b.roomId.isBlank() || b.startDate == null || b.endDate == null || b.startDate >= b.endDate
        if (bookings.any(::invalid)) throw IllegalArgumentException("Bitte wähle einen gültigen Raum und Zeitraum.")
        // Compares every pair of confirmed bookings in the batch once. Ranges are half-open:
        // 10:00–11:00 and 10:30–12:00 overlap (10:00<12:00 and 10:30<11:00), but 10:00–11:00 and
        // 11:00–12:00 do not (11:00<11:00 is false).
        bookings.forEachIndexed { i, a -> bookings.drop(i + 1).forEach { b -> if (a.status == "confirmed" && b.status == "confirmed" && a.roomId == b.roomId && a.startDate!! < b.endDate!! && b.startDate!! < a.endDate!!) throw IllegalArgumentException("Die ausgewählten Reservierungen überschneiden sich.") } }
        val col = db.collection("churches").document(churchId).collection("roomReservations")
        // Conflicts are checked only against existing confirmed reservations, never the event's own edit
        // state, and the per-room counter is incremented in the same transaction as the booking write.
        val allTouched = bookings + removing
        // Removed reservations' rooms are included so their lock revisions are also bumped.
        val touchedRooms = allTouched.map(RoomReservation::roomId).distinct().sorted()
        // Stored documents being rewritten or deleted here are skipped in the conflict scan.
        val excluded = allTouched.map(RoomReservation::id).toSet()
        repeat(5) { attempt ->
            val revisions = buildMap<String, Long> {
                touchedRooms.forEach { roomId ->
                    val revision = col.document("_bookingLock_$roomId").get(Source.SERVER).await().getLong("revision") ?: 0L
                    col.whereEqualTo("roomId", roomId).get(Source.SERVER).await().documents.forEach { doc ->
                        if (doc.id !in excluded && doc.getString("status") == "confirmed") {
                            val s = doc.getTimestamp("startDate") ?: throw IllegalArgumentException("Die Raumbelegung konnte nicht sicher geprüft werden.")
                            val e = doc.getTimestamp("endDate") ?: throw IllegalArgumentException("Die Raumbelegung konnte nicht sicher geprüft werden.")
                            if (bookings.any { it.status == "confirmed" && it.roomId == roomId && it.startDate!! < e && s < it.endDate!! }) throw IllegalArgumentException("Der Raum ist in diesem Zeitraum bereits reserviert.")
                        }
                    }
                    put(roomId, revision)
                }
            }
            try {
                // If any lock revision differs from the value read before the scan, the scan may
                // be stale, so Changed aborts this attempt.
                db.runTransaction { t ->
                    touchedRooms.forEach { roomId ->
                        if ((t.get(col.document("_bookingLock_$roomId")).getLong("revision") ?: 0L) != revisions[roomId]) throw Changed()
                    }
                    touchedRooms.forEach { roomId -> t.set(col.document("_bookingLock_$roomId"), mapOf("kind" to "bookingLock", "revision" to revisions.getValue(roomId) + 1L)) }
                    // A reservation listed in both removing and bookings is overwritten, not
                    // deleted.
                    removing.filter { old -> bookings.none { it.id == old.id } }.forEach { t.delete(col.document(it.id)) }
                    bookings.forEach { t.set(col.document(it.id), it) }
                    if (eventId != null && fields != null) {
                        // Event fields get the room and reservation id lists of this batch,
                        // written to both event locations.
                        val extended = fields + mapOf("roomIds" to bookings.map(RoomReservation::roomId), "roomReservationIds" to bookings.map(RoomReservation::id))
                        t.set(db.collection("events").document(eventId), extended, SetOptions.merge())
                        t.set(db.collection("churches").document(churchId).collection("events").document(eventId), extended, SetOptions.merge())
                    }
                    true
                }.await()
                return
            } catch (error: Exception) {
                // The cause chain is walked so that a Changed thrown inside the transaction is
                // still recognized if it arrives wrapped in another exception. Any other failure
                // is rethrown immediately.
                val retry = generateSequence<Throwable>(error) { it.cause }.any { it is Changed }
                if (!retry || attempt == 4) throw error
            }
        }
    }
    /**
     * Only this exception triggers another attempt.
     */
    private class Changed : IllegalStateException("Die Raumbelegung wurde inzwischen geändert.")
}
