/*
 * Keeps imported calendar events for each user and church in private shared preferences as one
 * JSON string, grouped by source id. save writes the whole map for a key and replaces any earlier
 * value. load reads it back into CalendarEvent objects marked as imported. Timestamps are kept
 * only to whole seconds.
 */
package com.garvetor.android.data.service

import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.garvetor.android.data.model.CalendarEvent

import org.json.JSONArray
import org.json.JSONObject

object CalendarImportCache {
    private val preferences: SharedPreferences
        get() = FirebaseApp.getInstance().applicationContext.getSharedPreferences("calendar_import_cache", Context.MODE_PRIVATE)

    /**
     * Example: user "u1" and church "c9" give the key "u1|c9".
     */
    private fun key(user: String, church: String) = "$user|$church"

    fun save(user: String, church: String, imports: Map<String, List<CalendarEvent>>) {
        val root = JSONObject()
        imports.forEach { (id, events) ->
            val encoded = JSONArray()
            events.forEach { event ->
                val start = event.startDate ?: return@forEach
                encoded.put(JSONObject().put("id", event.id).put("title", event.title).put("description", event.description).put("start", start.seconds).put("end", event.endDate?.seconds ?: start.seconds).put("created", event.createdAt?.seconds ?: start.seconds).put("location", event.location.orEmpty()))
            }
            root.put(id, encoded)
        }
        // apply commits in memory at once and writes to disk in the background.
        preferences.edit().putString(key(user, church), root.toString()).apply()
    }

    fun load(user: String, church: String): Map<String, List<CalendarEvent>> = runCatching {
        // A missing entry reads as "{}" and gives an empty map, while any parse error or missing
        // field makes runCatching return an empty map instead of a partial one.
        val root = JSONObject(preferences.getString(key(user, church), "{}") ?: "{}")
        root.keys().asSequence().associateWith { sourceId ->
            val events = root.getJSONArray(sourceId)
            (0 until events.length()).map { index ->
                val event = events.getJSONObject(index)
                // Nanoseconds come back as 0, and a stored empty location becomes null again.
                CalendarEvent(id = event.getString("id"), churchId = church, title = event.getString("title"), description = event.optString("description"), startDate = Timestamp(event.getLong("start"), 0), endDate = Timestamp(event.getLong("end"), 0), createdAt = Timestamp(event.getLong("created"), 0), location = event.optString("location").ifBlank { null }, isImported = true)
            }
        }
    }.getOrDefault(emptyMap())
}
