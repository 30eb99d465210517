package com.garvetor.android.data.service

import android.content.Context
import com.google.firebase.FirebaseApp

/** Message ids a user hid for themselves ("für mich löschen"), kept on the device per user and chat. */
object HiddenChatMessagesStore {

    private fun prefs() = FirebaseApp.getInstance().applicationContext
        .getSharedPreferences("hidden_chat_messages", Context.MODE_PRIVATE)
    private fun key(uid: String, groupId: String) = "$uid:$groupId"

    fun load(uid: String, groupId: String): Set<String> =
        prefs().getStringSet(key(uid, groupId), emptySet())?.toSet().orEmpty()

    fun save(uid: String, groupId: String, ids: Set<String>) {
        prefs().edit().putStringSet(key(uid, groupId), ids).apply()
    }
}
