/*
 * Orders calendar events by start date, earliest first.
 */
package com.garvetor.android.ui.screens.calendar

import com.garvetor.android.data.model.CalendarEvent

private class StartDateComparator : Comparator<CalendarEvent> {
    /**
     * Equal start dates give zero, so stable sorts keep their input order.
     */
    override fun compare(a: CalendarEvent, b: CalendarEvent): Int = compareValues(a.startDate, b.startDate)
}
