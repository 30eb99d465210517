/*
 * Describes a church, with a default for every field so it can be built without arguments;
 * createdAt defaults to the moment of construction.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp

/**
 * The class keeps phone and phoneNumber as separate fields, and icsUrl beside the icsUrls list;
 * city is nullable but defaults to an empty string.
 */
data class Church(
    val id: String = "",
    val name: String = "",
    val description: String? = null,
    val imageUrl: String? = null,
    val logoUrl: String? = null,
    val code: String = "",
    val memberCount: Int = 0,
    val address: String? = null,
    val city: String? = "",
    val denomination: String = "",
    val phone: String? = null,
    val phoneNumber: String? = null,
    val website: String? = null,
    val contactEmail: String? = null,
    val generalInfo: String? = null,
    val founderId: String = "",
    val createdAt: Timestamp = Timestamp.now(),
    val icsUrl: String? = null,
    val icsUrls: List<String> = emptyList(),
    val eventLocations: List<String> = emptyList()
)
