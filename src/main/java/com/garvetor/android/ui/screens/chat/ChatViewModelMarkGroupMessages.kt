/*
 * Marks the incoming messages for userId in group id, passing false; failures set _error.
 */
package com.garvetor.android.ui.screens.chat

import com.garvetor.android.data.model.Message

internal suspend fun ChatViewModel.markGroupMessages(
    id: String,
    userId: String,
    incoming: List<Message>,
) {
    dbService.markMessages(id, userId, incoming, false).onFailure {
        _error.value = it.message
    }
}
