/*
 * Holds a poll question with its options; endsAt is optional, and multiple answers are off by
 * default.
 */
package com.garvetor.android.data.model

data class FeedPoll(
    val question: String = "",
    val options: List<PollOption> = emptyList(),
    val allowMultipleAnswers: Boolean = false,
    val endsAt: Long? = null
)
