/*
 * Lists the two calendar view modes, events and reservations.
 */
package com.garvetor.android.ui.screens.calendar

enum class CalendarViewMode { EVENTS, RESERVATIONS }
