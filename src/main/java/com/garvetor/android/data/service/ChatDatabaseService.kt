package com.garvetor.android.data.service

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.garvetor.android.data.model.CalendarEvent
import com.garvetor.android.data.model.ChurchRoom
import com.garvetor.android.data.model.RoomReservation
import kotlinx.coroutines.tasks.await

class ChatDatabaseService(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val currentUserId: () -> String? = { FirebaseAuth.getInstance().currentUser?.uid }
) {
    companion object {
        private const val TAG = "ChatDatabaseService"

        @Volatile
        private var INSTANCE: ChatDatabaseService? = null

        fun getInstance(): ChatDatabaseService {
            // Double-checked locking: the unsynchronized read skips the lock once set, and the
            // second check inside the lock stops two threads from each creating an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ChatDatabaseService().also { INSTANCE = it }
            }
        }
    }

    // Yields null when the map is null, the key is absent, or the value is not a Timestamp.
    private fun Map<String, Any?>?.getTimestamp(key: String): Timestamp? {
        return this?.get(key) as? Timestamp
    }

    private fun parseCalendarEvent(id: String, data: Map<String, Any?>?): CalendarEvent {
        // Missing document data yields a model with only the id and its defaults.
        if (data == null) {
            return CalendarEvent(id = id)
        }
        return CalendarEvent(
            id = id,
            churchId = data["churchId"] as? String ?: "",
            title = data["title"] as? String ?: "Unbekannter Termin",
            description = data["description"] as? String ?: "",
            startDate = data.getTimestamp("startDate"),
            endDate = data.getTimestamp("endDate"),
            createdAt = data.getTimestamp("createdAt"),
            // Nullable fields use null as the absent value.
            location = data["location"] as? String,
            imageUrl = data["imageUrl"] as? String,
            channelId = data["channelId"] as? String,
            createdBy = data["createdBy"] as? String,
            isImported = data["isImported"] as? Boolean
        )
    }

    private fun parseRoomReservation(
        id: String,
        data: Map<String, Any?>?
    ): RoomReservation {
        if (data == null) return RoomReservation(id = id)
        return RoomReservation(
            id = id,
            churchId = data["churchId"] as? String ?: "",
            roomId = data["roomId"] as? String ?: "",
            eventId = data["eventId"] as? String,
            roomName = data["roomName"] as? String ?: "Unbekannter Raum",
            title = data["title"] as? String ?: "Reservierung",
            notes = data["notes"] as? String ?: "",
            startDate = data.getTimestamp("startDate"),
            endDate = data.getTimestamp("endDate"),
            reservedBy = data["reservedBy"] as? String ?: "",
            reservedByName = data["reservedByName"] as? String ?: "Unbekannt",
            status = data["status"] as? String ?: "confirmed",
            createdAt = data.getTimestamp("createdAt")
        )
    }

    private fun parseRoom(id: String, data: Map<String, Any?>?): ChurchRoom {
        if (data == null) return ChurchRoom(id = id)
        return ChurchRoom(
            churchId = data["churchId"] as? String ?: "",
            id = id,
            name = data["name"] as? String ?: "Unbekannter Raum",
            details = data["details"] as? String ?: "",
            capacity = (data["capacity"] as? Long)?.toInt(),
            createdAt = data.getTimestamp("createdAt")
        )
    }

    fun listenToEvents(
        churchId: String,
        callback: (List<CalendarEvent>) -> Unit
    ): ListenerRegistration {
        // Filtering on churchId while ordering by startDate needs a composite index in Firestore,
        // or the listener receives an error.
        return db.collection("events")
            .whereEqualTo("churchId", churchId)
            .orderBy("startDate", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot: QuerySnapshot?, error ->
                if (error != null) { Log.e(TAG, "listenToEvents error", error); return@addSnapshotListener }
                val events = snapshot?.documents?.map { doc: DocumentSnapshot ->
                    parseCalendarEvent(doc.id, doc.data)
                } ?: emptyList()
                callback(events)
            }
    }

    fun listenToChurchRooms(
        churchId: String,
        callback: (List<ChurchRoom>) -> Unit
    ): ListenerRegistration =
        db.collection("churches").document(churchId).collection("rooms")
            .orderBy("name", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot: QuerySnapshot?, error: FirebaseFirestoreException? ->
                if (error != null) return@addSnapshotListener
                callback(snapshot?.documents?.map { doc: DocumentSnapshot -> parseRoom(doc.id, doc.data) } ?: emptyList())
            }

    fun listenToRoomReservations(
        churchId: String,
        callback: (List<RoomReservation>) -> Unit
    ): ListenerRegistration =
        db.collection("churches").document(churchId).collection("roomReservations")
            .orderBy("startDate", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot: QuerySnapshot?, error: FirebaseFirestoreException? ->
                if (error != null) return@addSnapshotListener
                callback(snapshot?.documents?.map { doc: DocumentSnapshot ->
                    parseRoomReservation(doc.id, doc.data)
                } ?: emptyList())
            }

    suspend fun createRoomReservation(reservation: RoomReservation): Result<Unit> {
        return try {
            val reservationId = reservation.id.ifBlank {
                db.collection("churches").document(reservation.churchId).collection("roomReservations").document().id
            }
            // The copy carries the resolved id. The churchId from the original reservation also
            // selects the church the booking is committed under.
            RoomBookingService(db).commit(listOf(reservation.copy(id = reservationId)), reservation.churchId)
            Result.success(Unit)
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun saveEvents(events: List<CalendarEvent>): Result<Unit> {
        return try {
            // The batch commits all writes or none. Firestore limits a batch to 500 writes.
            val batch = db.batch()
            events.forEach { event: CalendarEvent ->
                val docRef = db.collection("events").document(event.id)
                // set replaces the whole document. An empty event.id makes document() throw, which
                // is returned as a failure.
                batch.set(docRef, event)
            }
            batch.commit().await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
