package com.garvetor.android.ui.utils

import com.google.firebase.Timestamp
import com.garvetor.android.data.model.CalendarEvent
import java.util.Calendar
import java.util.Date

/**
 * Agenda behaviour shared by both calendar tabs. Events that have already
 * ended before today are dropped. When today is selected, every remaining
 * event is shown; for any other day, only events overlapping that day are.
 * The result is sorted by start date.
 */
fun calendarAgenda(
    events: List<CalendarEvent>,
    selected: Date,
    now: Date = Date(),
): List<CalendarEvent> {
    val today = startOfDay(now)
    val day = startOfDay(selected)
    // Cloned so that day stays at midnight. nextDay is the exclusive end of the selected day.
    val nextDay = (day.clone() as Calendar).apply {
        add(Calendar.DAY_OF_YEAR, 1)
    }.time

    return events
        .filter { event ->
            val startDate = event.startDate?.toDate() ?: return@filter false
            // An event with no end date counts as ending at its start. One with no start is
            // dropped.
            val endDate = event.endDate?.toDate() ?: startDate
            if (endDate < today.time) return@filter false
            if (day.time == today.time) return@filter true
            // Overlap test: an event from 23:00 the day before to 01:00 shows on both days.
            startDate < nextDay && endDate >= day.time
        }
        .sortedBy<CalendarEvent, Timestamp> { it.startDate }
}

private fun startOfDay(date: Date): Calendar {
    return Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}
