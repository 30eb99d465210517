/*
 * Tests ChatDatabaseService directly against Firestore, with a lambda giving each instance its
 * current user id. Listener callbacks arrive on the main looper, so each test idles it after
 * registering before reading what was captured. One test checks that a direct chat is visible to
 * both members and reused. The other checks that an event committed through RoomBookingService
 * comes back with its rooms and booking group.
 */
package com.garvetor.android.data.service

import android.os.Looper
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.garvetor.android.data.model.CalendarEvent
import com.garvetor.android.data.model.ChatGroup
import com.garvetor.android.data.model.RoomReservation
import com.garvetor.android.data.model.UserProfile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChatDatabaseServiceTest {
    private val db = FirebaseFirestore.getInstance()

    // The stand-in calls listeners on the main thread, as Firestore does.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun directChatShowsForBothAndIsReused() = runBlocking {
        // Both profiles are in church c1, which the chat is expected to carry over.
        db.collection("profiles").document("anna").set(mapOf("fullName" to "Anna Berg", "churchId" to "c1")).await()
        db.collection("profiles").document("ben").set(mapOf("fullName" to "Ben Kurz", "churchId" to "c1")).await()
        val anna = ChatDatabaseService(db) { "anna" }
        val ben = ChatDatabaseService(db) { "ben" }

        // getOrThrow turns a failed Result into a test failure.
        val chatId = anna.createDirectChat("anna", UserProfile(id = "ben", fullName = "Ben Kurz", churchId = "c1")).getOrThrow()
        var bensGroups = emptyList<ChatGroup>()
        val registration = ben.listenToGroups("ben") { bensGroups = it }
        idle()
        // single() requires that Ben sees exactly one group.
        val chat = bensGroups.single()
        assertEquals(chatId, chat.id)
        assertEquals(true, chat.isDirect)
        assertEquals("c1", chat.churchId)
        // Member names come from both profiles' fullName fields.
        assertEquals(mapOf("anna" to "Anna Berg", "ben" to "Ben Kurz"), chat.memberNames)

        // Started from the other side, the same chat comes back instead of a second one.
        assertEquals(chatId, ben.createDirectChat("ben", UserProfile(id = "anna", fullName = "Anna Berg", churchId = "c1")).getOrThrow())
        // After idling again, the listener must still report only the one chat.
        idle()
        assertEquals(listOf(chatId), bensGroups.map { it.id })
        registration.remove()
    }

    @Test
    fun calendarReadsRoomsAndBookingGroupOfABookedEvent() = runBlocking {
        // The end is 3,600,000 ms, one hour, after the start.
        val start = Timestamp(Date(1_800_000_000_000))
        val end = Timestamp(Date(1_800_003_600_000))
        val booking = RoomReservation(id = "r1", churchId = "c2", roomId = "saal", bookingGroupId = "b1", roomName = "Saal", startDate = start, endDate = end, status = "confirmed")
        // Commits the booking together with event e1 in church c2.
        RoomBookingService(db).commit(listOf(booking), "c2", "e1", mapOf("churchId" to "c2", "title" to "Gemeindefest", "startDate" to start, "endDate" to end))
        val service = ChatDatabaseService(db) { "anna" }
        var events = emptyList<CalendarEvent>()
        var reservations = emptyList<RoomReservation>()
        service.listenToEvents("c2") { events = it }
        service.listenToRoomReservations("c2") { reservations = it }
        idle()
        // Looked up by id, so other events in c2 do not break the test.
        val event = events.single { it.id == "e1" }
        assertEquals(listOf("saal"), event.roomIds)
        assertEquals(listOf("r1"), event.roomReservationIds)
        assertEquals("b1", reservations.single { it.id == "r1" }.bookingGroupId)
    }
}
