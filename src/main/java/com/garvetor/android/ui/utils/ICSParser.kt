/*
 * Downloads an iCalendar feed on the IO dispatcher, joins folded continuation lines, and walks the
 * lines with a small state machine that collects SUMMARY, LOCATION, DESCRIPTION, DTSTART and DTEND
 * between BEGIN:VEVENT and END:VEVENT into CalendarEvent objects marked as imported. Text values
 * pass through unescape and dates through the strict parseDate. Each event id is a SHA-256 hash of
 * feed URL, title and start second, so the same event in the same feed gets the same id on every
 * import. findRoom separately maps a location's suffix onto a room.
 */
package com.garvetor.android.ui.utils

import com.google.firebase.Timestamp
import com.garvetor.android.data.model.CalendarEvent
import com.garvetor.android.data.model.ChurchRoom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ICSParser {

    /**
     * Any failure, whether network, timeout or parsing, is rethrown as one IOException that keeps
     * the original as its cause. An event whose DTSTART is missing or unparseable is dropped
     * without an error.
     */
    suspend fun parse(urlStr: String, churchId: String): List<CalendarEvent> = withContext(Dispatchers.IO) {
        try {
            val connection = URL(urlStr).openConnection()
            // Both timeouts are in milliseconds, so each is 15 seconds.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            
            val inputStream = connection.getInputStream()
            // Kotlin's bufferedReader decodes as UTF-8 by default, and use closes the reader after
            // the whole body is read into memory.
            val icsString = inputStream.bufferedReader().use { it.readText() }
            
            val events = mutableListOf<CalendarEvent>()
            
            // Zeilen, die mit einem Leerzeichen oder Tab beginnen, gehören zur vorherigen Zeile.
            val unfoldedString = icsString
                .replace("\r\n ", "")
                .replace("\n ", "")
                .replace("\r\n\t", "")
                .replace("\n\t", "")
            
            // lines() splits on \r\n, \n and \r alike.
            val lines = unfoldedString.lines()
            var inEvent = false
            var currentTitle = "Importiertes Event"
            var currentLocation = ""
            var currentDescription = ""
            var currentStart: Date? = null
            var currentEnd: Date? = null
            
            for (line in lines) {
                val trimmed = line.trim()
                // Lines outside a VEVENT block, such as calendar headers, are ignored because
                // inEvent stays false.
                if (trimmed.startsWith("BEGIN:VEVENT")) {
                    inEvent = true
                    currentTitle = "Importiertes Event"
                    currentLocation = ""
                    currentDescription = ""
                    currentStart = null
                    currentEnd = null
                } else if (trimmed.startsWith("END:VEVENT")) {
                    inEvent = false
                    // With DTSTART 10:00 and no DTEND, the end becomes 11:00, which is 3,600,000
                    // ms later.
                    if (currentStart != null) {
                        // Use fallback for end if end is not parsed
                        val finalEnd = currentEnd ?: Date(currentStart!!.time + 60 * 60 * 1000) // Add 1 hr
                        
                        val id = stableImportId(urlStr, currentTitle, currentStart!!)
                        // A blank location is stored as null rather than as an empty string.
                        val evt = CalendarEvent(
                            id = id,
                            churchId = churchId,
                            title = currentTitle,
                            description = currentDescription,
                            startDate = Timestamp(currentStart!!),
                            endDate = Timestamp(finalEnd),
                            createdAt = Timestamp.now(),
                            location = currentLocation.takeIf { it.isNotEmpty() },
                            isImported = true
                        )
                        events.add(evt)
                    }
                } else if (inEvent) {
                    when {
                        trimmed.startsWith("SUMMARY:") -> {
                            // Only the bare form matches; a property with parameters, like
                            // SUMMARY;LANGUAGE=de:, fails the prefix check and is skipped.
                            currentTitle = unescape(trimmed.substring(8))
                        }
                        trimmed.startsWith("LOCATION:") -> {
                            currentLocation = unescape(trimmed.substring(9))
                        }
                        trimmed.startsWith("DESCRIPTION:") -> {
                            currentDescription = unescape(trimmed.substring(12))
                        }
                        // Prefix matching lets parameterized forms like DTSTART;TZID=... or
                        // DTSTART;VALUE=DATE reach parseDate, which reads those parameters itself.
                        trimmed.startsWith("DTSTART") -> {
                            currentStart = parseDate(trimmed)
                        }
                        trimmed.startsWith("DTEND") -> {
                            currentEnd = parseDate(trimmed)
                        }
                    }
                }
            }
            
            return@withContext events
        } catch (e: Exception) {
            throw IOException("Kalenderimport fehlgeschlagen: ${e.message}", e)
        }
    }

    /**
     * Raumzuordnung über das Suffix im Location-Feld (Text nach dem ersten "-").
     * Zuerst exakter Namens-Match (case-insensitive), danach ohne Leerzeichen per Teilstring
     * in beide Richtungen oder per Levenshtein-Ähnlichkeit über 70 %.
     */
    internal fun findRoom(location: String, rooms: List<ChurchRoom>): ChurchRoom? {
        val separator = "-"
        // Only the first dash splits, and text without a dash is used whole: "Gemeindehaus - Saal
        // 2" gives "saal 2", and "A-B-C" gives "b-c".
        val target = location.substringAfter(separator, location).trim()
        val targetName = target.lowercase()
        if (targetName.isBlank()) return null

        rooms.find { it.name.lowercase() == targetName }?.let { return it }

        val compactTarget = targetName.filterNot { it.isWhitespace() }
        return rooms.find { room ->
            val compactName = room.name.lowercase().filterNot { it.isWhitespace() }
            when {
                // Without this guard an empty name would match every target, because any string
                // contains "".
                compactName.isEmpty() -> false
                compactName.contains(compactTarget) || compactTarget.contains(compactName) -> true
                else -> {
                    // Levenshtein-Abstand zeilenweise berechnen
                    var previous = IntArray(compactTarget.length + 1) { it }
                    // previous starts as the distance row for an empty name prefix, and each pass
                    // builds the row for one more character.
                    compactName.forEachIndexed { i, a ->
                        val current = IntArray(compactTarget.length + 1)
                        current[0] = i + 1
                        compactTarget.forEachIndexed { j, b ->
                            current[j + 1] = minOf(
                                current[j] + 1,
                                previous[j + 1] + 1,
                                previous[j] + if (a == b) 0 else 1
                            )
                        }
                        previous = current
                    }
                    val distance = previous.last()
                    // Example: "saal2" against "saal3" has distance 1 over length 5, so similarity
                    // is 0.8 and the room matches. The first room in list order that passes any
                    // test wins.
                    1.0 - distance.toDouble() / maxOf(compactName.length, compactTarget.length) > 0.7
                }
            }
        }
    }

    internal fun stableImportId(url: String, title: String, start: Date): String {
        // Locale.US keeps a dot as decimal separator, so 1700000000000 ms becomes "1700000000.0"
        // on every device.
        val startKey = String.format(Locale.US, "%.1f", start.time / 1000.0)
        val source = "$url|$title|$startKey"
        val hash = MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
        // The 32 digest bytes become 64 lowercase hex characters after the "ics_" prefix.
        val suffix = hash.joinToString("") { "%02x".format(it) }
        return "ics_$suffix"
    }

    /**
     * Example: a\,b\nc becomes "a,b", a newline, then "c". Escapes other than n, N, comma,
     * semicolon and backslash are left as they are.
     */
    private fun unescape(value: String): String {
        // One pass from left to right, so an escaped backslash before "n" stays a backslash.
        return Regex("""\\([nN,;\\])""").replace(value) { if (it.groupValues[1].equals("n", ignoreCase = true)) "\n" else it.groupValues[1] }
    }

    internal fun parseDate(line: String): Date? {
        // Without a colon dateStr is empty, no pattern parses it, and the result is null.
        val dateStr = line.substringAfter(":", "").trim()
        val pattern = when {
            // Eight digits mean a date-only value, parsed as midnight in the chosen zone.
            dateStr.matches(Regex("\\d{8}")) -> "yyyyMMdd"
            dateStr.endsWith("Z") -> "yyyyMMdd'T'HHmmss'Z'"
            else -> "yyyyMMdd'T'HHmmss"
        }

        val formatter = SimpleDateFormat(pattern, Locale.US).apply {
            // Reject invalid dates instead of rolling them over.
            isLenient = false
        }
        // For "DTSTART;TZID=Europe/Berlin:20240101T100000" this yields "Europe/Berlin". A trailing
        // Z takes priority over any TZID.
        val tzId = line.substringBefore(":").substringAfter("TZID=", "").takeIf { it.isNotBlank() }
        
        if (dateStr.endsWith("Z")) {
            formatter.timeZone = TimeZone.getTimeZone("UTC")
        } else if (tzId != null) {
            formatter.timeZone = TimeZone.getTimeZone(tzId) ?: TimeZone.getDefault()
        } else {
            formatter.timeZone = TimeZone.getDefault()
        }
        
        val position = ParsePosition(0)
        val parsed = formatter.parse(dateStr, position)
        // SimpleDateFormat returns null on failure when given a ParsePosition, and the index check
        // also rejects values with trailing characters.
        return parsed.takeIf { position.index == dateStr.length }
    }
}
