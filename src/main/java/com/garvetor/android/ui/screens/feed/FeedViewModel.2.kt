package com.garvetor.android.ui.screens.feed

import android.util.Log
import com.google.firebase.Timestamp
import com.garvetor.android.data.model.FeedPoll
import com.garvetor.android.data.model.PollOption
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Reads a poll from the first "poll" attachment, otherwise from the "poll" map. Returns null when
 * neither gives a question and at least one option.
 */
internal fun parsePollFromDocument(docData: Map<String, Any>?): FeedPoll? {
    if (docData == null) return null

    Log.d("FeedViewModel", "Attempting to parse poll from document")

    // First, try to get poll from attachments array
    @Suppress("UNCHECKED_CAST")
    val attachmentsRaw = docData["attachments"] as? List<Map<String, Any?>>

    if (attachmentsRaw != null) {
        Log.d("FeedViewModel", "Found attachments array with ${attachmentsRaw.size} items")

        // Only the first attachment typed "poll" is read; later ones are ignored.
        val pollAttachment = attachmentsRaw.firstOrNull { it["type"] == "poll" }
        val pollJson = pollAttachment?.get("json") as? String

        if (pollJson.isNullOrBlank()) {
            Log.d("FeedViewModel", "Poll attachment found but JSON is null or blank")
            // Fall through to direct poll field
        } else {
            Log.d("FeedViewModel", "Found poll JSON: ${pollJson.take(100)}...")

            // Once attachment JSON is present, every failure below returns null. The "poll" field
            // is only tried when that JSON is missing or blank.
            try {
                val root = JSONObject(pollJson)
                val question = root.optString("question", "")

                if (question.isBlank()) {
                    Log.e("FeedViewModel", "Poll question is blank")
                    return null
                }

                val allowMultiple = root.optBoolean("allowMultipleAnswers", false)

                // Accepts epoch milliseconds as a number, or a string with a zone offset such as
                // "Z" or "+02". An unparseable string leaves endsAt null instead of failing the
                // poll.
                val endsAt: Long? = when (val raw = root.opt("endsAt")) {
                    is Number -> raw.toLong()
                    is String -> runCatching {
                        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US)
                        fmt.parse(raw)?.time
                    }.getOrNull()
                    else -> null
                }

                val optionsJson = root.optJSONArray("options")
                if (optionsJson == null) {
                    return null
                }

                Log.d("FeedViewModel", "Found ${optionsJson.length()} options")

                val options = mutableListOf<PollOption>()
                for (i in 0 until optionsJson.length()) {
                    val optObj = optionsJson.optJSONObject(i) ?: continue
                    // A missing id gets a random UUID, so it differs on every parse.
                    val id = optObj.optString("id", UUID.randomUUID().toString())
                    val text = optObj.optString("text", "")
                    // Options with blank text are dropped here, unlike the fallback path, which
                    // keeps them.
                    if (text.isBlank()) continue

                    val votersJson = optObj.optJSONArray("voterIds")
                    val voterIds = mutableListOf<String>()
                    if (votersJson != null) {
                        for (j in 0 until votersJson.length()) {
                            // Blank voter entries are skipped.
                            votersJson.optString(j, null)?.takeIf { it.isNotBlank() }?.let {
                                voterIds.add(it)
                            }
                        }
                    }

                    options.add(PollOption(id, text, voterIds))
                }

                // If every option was skipped, there is no poll.
                if (options.isEmpty()) {
                    Log.e("FeedViewModel", "No valid options parsed")
                    return null
                }

                Log.d("FeedViewModel", "Successfully parsed poll: question=$question, options=${options.size}")

                return FeedPoll(
                    question = question,
                    options = options,
                    allowMultipleAnswers = allowMultiple,
                    endsAt = endsAt
                )
            } catch (e: Exception) {
                Log.e("FeedViewModel", "Error parsing poll JSON: ${e.message}", e)
                return null
            }
        }
    } else {
        Log.d("FeedViewModel", "No attachments array or it's null")
    }

    // Fallback to direct poll field if no valid poll found in attachments
    @Suppress("UNCHECKED_CAST")
    val pollData = docData["poll"] as? Map<String, Any>
    if (pollData == null) {
        Log.d("FeedViewModel", "No poll found in document")
        return null
    }

    Log.d("FeedViewModel", "Falling back to direct poll field")

    // Here the question only has to be a String; a blank one is still accepted.
    val question = pollData["question"] as? String ?: return null
    val allowMultiple = pollData["allowMultipleAnswers"] as? Boolean ?: false
    // Only a Firestore Timestamp sets the end time; any other type leaves it null.
    val endsAtTimestamp = (pollData["endsAt"] as? Timestamp)?.toDate()?.time

    @Suppress("UNCHECKED_CAST")
    val optionsData = pollData["options"] as? List<Map<String, Any>> ?: return null

    // An empty options list gives null, but options with empty text are kept.
    if (optionsData.isEmpty()) return null

    val options = optionsData.map { optMap ->
        val id = optMap["id"] as? String ?: UUID.randomUUID().toString()
        val text = optMap["text"] as? String ?: ""

        // Non-string voter entries are dropped rather than failing the option.
        val voterIds = (optMap["voterIds"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()

        PollOption(id = id, text = text, voterIds = voterIds)
    }

    return FeedPoll(
        question = question,
        options = options,
        allowMultipleAnswers = allowMultiple,
        endsAt = endsAtTimestamp
    )
}
