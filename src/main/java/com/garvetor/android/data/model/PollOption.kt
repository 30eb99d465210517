/*
 * One poll choice: its ID, text and voter IDs.
 */
package com.garvetor.android.data.model

data class PollOption(
    val id: String = "",
    val text: String = "",
    val voterIds: List<String> = emptyList()
)
