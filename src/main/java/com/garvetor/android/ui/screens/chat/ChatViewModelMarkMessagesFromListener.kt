package com.garvetor.android.ui.screens.chat

import com.garvetor.android.data.model.Message

internal suspend fun ChatViewModel.markMessagesFromListener(
    groupId: String,
    uid: String,
    messages: List<Message>,
) {
    // Messages with local writes not yet confirmed are left out.
    val snapshotMessages = messages.filterNot { it.pendingWrites }
    // If every message is pending, an empty list is still passed to markMessages.
    dbService.markMessages(groupId, uid, snapshotMessages, false).onFailure {
        _error.value = it.message
    }
}
