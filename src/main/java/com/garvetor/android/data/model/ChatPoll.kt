/*
 * Holds a chat poll's question, options and two voting flags; endsAt defaults to null.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp

data class ChatPoll(
    val question: String,
    val options: List<PollOption>,
    val allowMultipleAnswers: Boolean,
    val hideVoters: Boolean,
    val endsAt: Timestamp? = null
)
