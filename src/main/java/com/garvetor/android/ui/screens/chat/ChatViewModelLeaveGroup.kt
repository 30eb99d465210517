/*
 * Deletes or leaves the group through the database service. onSuccess runs only on success;
 * otherwise the failure message becomes the error.
 */
package com.garvetor.android.ui.screens.chat

import com.garvetor.android.data.model.ChatGroup

internal suspend fun ChatViewModel.leaveGroup(
    delete: Boolean,
    group: ChatGroup,
    uid: String,
    onSuccess: () -> Unit,
) {
    val result = if (delete) dbService.deleteGroup(group, uid) else dbService.leaveGroup(group, uid)
    result.onSuccess { onSuccess() }.onFailure { e -> _error.value = e.message }
}
