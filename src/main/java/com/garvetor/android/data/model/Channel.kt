/*
 * Holds one channel inside a church, with its member and writer lists, join mode and optional
 * invite code.
 */
package com.garvetor.android.data.model

/**
 * Every field has a default, giving a no-argument constructor; joinMode starts as "public" and
 * file sharing starts disabled.
 */
data class Channel(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val icon: String? = null,
    val churchId: String = "",
    val memberIds: List<String> = emptyList(),
    val createdBy: String = "",
    val writerIds: List<String> = emptyList(),
    val joinMode: String = "public",
    val inviteCode: String? = null,
    val filesEnabled: Boolean = false
)
