/*
 * Copies a shared file into a group folder after a billing check on the source group, clearing the
 * global copiedFile only if it still holds this item.
 */
package com.garvetor.android.ui.screens.chat

import com.garvetor.android.data.model.SharedFileItem
import com.garvetor.android.data.service.ChurchBillingAccess

internal suspend fun ChatViewModel.pasteSharedFile(
    sourceGroup: String,
    item: SharedFileItem,
    groupId: String,
    parentId: String?,
    uid: String,
) {
    // Not wrapped in try, so anything this throws reaches the caller rather than _error.
    ChurchBillingAccess.requireFiles(sourceGroup)
    dbService.copyFile(item, groupId, parentId, uid)
        .onSuccess { if (ChatViewModel.copiedFile.value == item) ChatViewModel.copiedFile.value = null }
        .onFailure { _error.value = it.message }
}
