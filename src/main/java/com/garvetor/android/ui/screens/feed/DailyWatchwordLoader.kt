/*
 * Reads a bundled JSON array of watchwords on the IO dispatcher and returns it as a lookup map
 * keyed by each entry's date string.
 */
package com.garvetor.android.ui.screens.feed

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal class DailyWatchwordLoader(
    private val context: Context
) {
    // Reads the bundled watchword list and indexes each entry by its "date" field.
    suspend fun load(): Map<String, JSONObject> = withContext(Dispatchers.IO) {
        // use closes the asset reader even if reading fails.
        val json = context.assets.open("Watchwords2026.json").bufferedReader().use { it.readText() }
        val array = JSONArray(json)
        val map = mutableMapOf<String, JSONObject>()
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            // With duplicate dates, the last entry wins. A missing "date" key makes getString
            // throw.
            map[obj.getString("date")] = obj
        }
        map
    }
}
