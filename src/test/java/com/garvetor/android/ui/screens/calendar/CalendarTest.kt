/*
 * Two Compose tests run MainActivity for a church named after the running test method. The rule
 * chain puts TestName outermost, then signs in a member with calendar, room and church-detail
 * rights and writes her church and profile, and only then launches the activity. The first test
 * adds rooms, creates an event with a room and books rooms through the UI. It checks that an
 * overlapping booking is refused and that renaming or deleting the event carries through to its
 * reservation. The second serves an ICS feed from a local HttpServer, subscribes to it, and checks
 * that only the event whose location names a room books that room.
 */
package com.garvetor.android.ui.screens.calendar

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garvetor.android.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// A tall screen of the default width: wider windows keep a focused text field in a dialog from
// ever idling under Robolectric.
@Config(qualifiers = "w320dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * TestName must run outside the setup so that methodName is already set when before() reads
     * it.
     */
    private val name = TestName()
    private lateinit var churchId: String

    // Before the activity starts: a church of the test's own and a member with the calendar, room
    // and church-detail rights signed in.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(name).around(object : ExternalResource() {
        override fun before() {
            // Using the method name keeps each test's rooms, events and reservations apart. A
            // rerun of the same test reuses its church.
            churchId = name.methodName
            auth.signOut()
            // Tasks here are read at once through isSuccessful and result without awaiting, so
            // this setup expects them to be complete on return. A failed sign-in means the account
            // does not exist yet, and creating it also signs it in.
            if (!auth.signInWithEmailAndPassword("klara@example.org", "geheim123").isSuccessful) {
                auth.createUserWithEmailAndPassword("klara@example.org", "geheim123")
            }
            // Reading result makes a failed write throw here instead of leaving the church
            // missing.
            db.collection("churches").document(churchId).set(mapOf("name" to "Gemeinde am Markt")).result
            db.collection("profiles").document(auth.currentUser!!.uid).set(
                mapOf(
                    "fullName" to "Klara Kalender", "role" to "member", "churchId" to churchId,
                    "customPermissions" to mapOf("canEditCalendar" to true, "canReserveRooms" to true, "canEditChurchDetails" to true)
                )
            ).result
        }
    }).around(rule)

    /**
     * Polls for up to 10 s, since screens fill in from Firestore listeners.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        waitForText(text)
        // onNodeWithText needs exactly one match, so a second node with the same text makes the
        // click fail.
        rule.onNodeWithText(text).performClick()
    }

    // Past the launch overlay, which covers the app for its first 850 ms.
    private fun openCalendar() {
        rule.mainClock.advanceTimeBy(1_000)
        click("Kalender")
    }

    /**
     * A text field is found by its label, which hasText also matches.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    /**
     * Only documents carrying a roomId count as bookings in the comparisons below.
     */
    private fun reservations() = db.collection("churches").document(churchId).collection("roomReservations").get().result.documents
        .filter { it.getString("roomId") != null }

    @Test
    fun memberAddsRoomsBooksThemWithAndWithoutEventAndChangesTheEvent() {
        openCalendar()
        click("Reservierungen")
        rule.onNodeWithContentDescription("Räume verwalten").performClick()
        // Each room is added and then awaited before the next, so the dialog has closed and the
        // list has updated between additions.
        listOf("Saal", "Kapelle").forEach { room ->
            rule.onNodeWithContentDescription("Raum hinzufügen").performClick()
            type("Raumname", room)
            click("Hinzufügen")
            waitForText(room)
        }
        rule.onNodeWithContentDescription("Zurück").performClick()

        click("Termine")
        rule.onNodeWithContentDescription("Termin erstellen").performClick()
        type("Titel", "Gemeindefest")
        // Ticking Saal in the event dialog attaches the room to the event. The check below expects
        // the event card to list it.
        rule.onNode(isToggleable() and hasText("Saal")).performClick()
        click("Erstellen")
        waitForText("Räume: Saal")
        click("Reservierungen")
        // The event shows up under Reservierungen, so creating an event with a room also writes a
        // reservation.
        waitForText("Gemeindefest")

        rule.onNodeWithContentDescription("Raum reservieren").performClick()
        type("Titel", "Chorprobe")
        rule.onNode(isToggleable() and hasText("Kapelle")).performClick()
        click("Reservieren")
        waitForText("Chorprobe")
        // The event's room is taken for the same hour.
        rule.onNodeWithContentDescription("Raum reservieren").performClick()
        type("Titel", "Jugendabend")
        rule.onNode(isToggleable() and hasText("Saal")).performClick()
        click("Reservieren")
        // The refused booking keeps its dialog open with the error, and Abbrechen closes it
        // without saving.
        waitForText("Der Raum ist in diesem Zeitraum bereits reserviert.")
        click("Abbrechen")
        // Only two bookings exist: the overlapping Saal request was never written.
        assertEquals(setOf("Gemeindefest" to "Saal", "Chorprobe" to "Kapelle"), reservations().map { it.getString("title") to it.getString("roomName") }.toSet())

        click("Termine")
        rule.onNodeWithContentDescription("Termin bearbeiten").performClick()
        rule.onNode(hasSetTextAction() and hasText("Gemeindefest")).performTextReplacement("Sommerfest")
        click("Speichern")
        waitForText("Sommerfest")
        // Renaming the event renames its reservation too, while the separate Kapelle booking keeps
        // its title.
        assertEquals(setOf("Sommerfest", "Chorprobe"), reservations().map { it.getString("title") }.toSet())
        rule.onNodeWithContentDescription("Termin löschen").performClick()
        click("Löschen")
        waitForText("Keine Termine")
        // Deleting the event removes its reservation and leaves the independent booking in place.
        assertEquals(listOf("Chorprobe"), reservations().map { it.getString("title") })
        assertFalse(db.collection("events").whereEqualTo("churchId", churchId).get().result.documents.any())
    }

    @Test
    fun subscribedIcsFileShowsItsEventsAndBooksTheNamedRoom() {
        db.collection("churches").document(churchId).collection("rooms").document("saal")
            .set(mapOf("churchId" to churchId, "name" to "Saal")).result
        // Formats instants in UTC with a trailing Z, the UTC form the ICS DTSTART and DTEND lines
        // take.
        val utc = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        // Times are relative to now so both events fall in the current view. For example, at(0) is
        // now and at(2) is two hours later.
        fun at(hours: Int) = utc.format(Date(now + hours * 3_600_000L))
        val ics = """
            BEGIN:VCALENDAR
            BEGIN:VEVENT
            SUMMARY:Orgelkonzert
            LOCATION:Gemeindehaus - Saal
            DTSTART:${at(0)}
            DTEND:${at(1)}
            END:VEVENT
            BEGIN:VEVENT
            SUMMARY:Bibelkreis
            LOCATION:Pfarrbüro
            DTSTART:${at(2)}
            DTEND:${at(3)}
            END:VEVENT
            END:VCALENDAR
        """.trimIndent().replace("\n", "\r\n").toByteArray()
        // Port 0 lets the system pick a free port, which the subscription address reads back from
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/kalender.ics") { exchange ->
            exchange.sendResponseHeaders(200, ics.size.toLong())
            exchange.responseBody.use { it.write(ics) }
        }
        server.start()
        try {
            openCalendar()
            rule.onNodeWithContentDescription("Kalenderabonnements").performClick()
            type("ICS-Adressen, eine pro Zeile", "http://127.0.0.1:${server.address.port}/kalender.ics")
            click("Speichern")
            waitForText("Orgelkonzert")
            waitForText("Bibelkreis")
            click("Reservierungen")
            waitForText("Orgelkonzert")
            // Only Orgelkonzert's location contains the room name Saal, and Pfarrbüro names no
            // room, so exactly one booking is expected.
            val booking = reservations().single()
            assertEquals(listOf("saal", "Orgelkonzert", "ics_import"), listOf(booking.getString("roomId"), booking.getString("title"), booking.getString("reservedBy")))
        } finally {
            // finally stops the server even when an assertion fails, so the port is released.
            server.stop(0)
        }
    }
}
