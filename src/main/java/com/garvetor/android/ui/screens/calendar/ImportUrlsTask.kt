/*
 * Parses each URL, stores its events and room reservations in the view model, then publishes once
 * after all URLs.
 */
package com.garvetor.android.ui.screens.calendar

import com.garvetor.android.ui.utils.ICSParser
import java.util.concurrent.CancellationException

/** Fetches and imports events from a list of ICS URLs. */
internal class ImportUrlsTask(
    private val urls: List<String>,
    private val model: CalendarViewModel,
    private val churchId: String
) {
    suspend operator fun invoke() {
        for (url in urls) {
            try {
                val imported = ICSParser.parse(url, churchId)
                model.importedByUrl[url] = imported
                model.importRoomReservations(imported, churchId)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation stops the loop instead of being recorded as
                // an error.
                throw e
            } catch (e: Exception) {
                // A failing URL only overwrites the error message, and later URLs still import.
                model._error.value = e.message
            }
        }
        model.publishEvents()
    }
}
