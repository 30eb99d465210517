/*
 * Stores, per user and group, when automatic media saving was switched on and which media ids were
 * already saved, in one private SharedPreferences file reached through the default Firebase app's
 * context. Keys join uid and groupId after an "enabled:" or "saved:" prefix, so all users and
 * groups share the file.
 */
package com.garvetor.android.data.service

import android.content.Context
import com.google.firebase.FirebaseApp

/** Local opt-in state and once-only saved ids for automatic group media saving. */
object ChatMediaSavePreferences {

    private fun prefs() = FirebaseApp.getInstance().applicationContext
        .getSharedPreferences("chat_media_auto_save", Context.MODE_PRIVATE)
    private fun enabledKey(uid: String, groupId: String) = "enabled:$uid:$groupId"
    private fun savedKey(uid: String, groupId: String) = "saved:$uid:$groupId"

    /**
     * A missing key reads as 0, so absent and non-positive values both come back as null.
     */
    fun enabledSince(uid: String, groupId: String): Long? =
        prefs().getLong(enabledKey(uid, groupId), 0L).takeIf { it > 0L }

    /**
     * Scans every stored entry and keeps only positive Long values whose key carries this uid's
     * prefix, mapped to the group id that follows it.
     */
    fun enabledChats(uid: String): Map<String, Long> = prefs().all.mapNotNull { (key, value) ->
        val prefix = "enabled:$uid:"
        val groupId = key.removePrefix(prefix)
        (value as? Long)?.takeIf { key.startsWith(prefix) && it > 0L }?.let { groupId to it }
    }.toMap()

    fun setEnabled(uid: String, groupId: String, enabled: Boolean) {
        val editor = prefs().edit()
        if (enabled) {
            // Preserve the original cutoff when enabling an already active chat.
            if (enabledSince(uid, groupId) == null) {
                editor.putLong(enabledKey(uid, groupId), System.currentTimeMillis())
            }
        } else {
            editor.remove(enabledKey(uid, groupId))
        }
        editor.apply()
    }

    /**
     * Copies the stored set, since the set returned by getStringSet must not be modified.
     */
    fun savedIds(uid: String, groupId: String): Set<String> =
        prefs().getStringSet(savedKey(uid, groupId), emptySet())?.toSet().orEmpty()

    /**
     * Synchronized so this read-then-write is one step within the process and concurrent calls do
     * not drop ids; re-marking an id leaves the set unchanged.
     */
    @Synchronized fun markSaved(uid: String, groupId: String, mediaId: String) {
        val key = savedKey(uid, groupId)
        val ids = savedIds(uid, groupId)
        prefs().edit().putStringSet(key, ids + mediaId).apply()
    }
}
