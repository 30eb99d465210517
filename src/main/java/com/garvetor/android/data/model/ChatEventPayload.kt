/*
 * Carries an event's title, description, Firebase Timestamp start and end, and optional location,
 * image and header label.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp

/**
 * As a data class, its generated equals, hashCode and copy use all eight constructor properties.
 */
data class ChatEventPayload(
    val title: String,
    val description: String,
    val startDate: Timestamp,
    val endDate: Timestamp,
    val location: String? = null,
    val imageUrl: String? = null,
    val isChatOnly: Boolean,
    val headerLabel: String? = null
)
