/*
 * Writes field updates to a group and calls onSuccess only on success, first checking billing when
 * filesEnabled is set true; failures set _error.
 */
package com.garvetor.android.ui.screens.chat

import com.garvetor.android.data.service.ChurchBillingAccess

internal suspend fun ChatViewModel.updateGroupAndNotify(
    updates: Map<String, Any?>,
    groupId: String,
    onSuccess: () -> Unit,
) {
    // Turning files on needs the church's billing to allow them.
    if (updates["filesEnabled"] == true) {
        try {
            ChurchBillingAccess.requireFiles(groupId, false)
        } catch (e: Exception) {
            _error.value = e.message
            // A failed check stops here, so no partial update is written.
            return
        }
    }
    dbService.updateGroup(groupId, updates).onSuccess { onSuccess() }.onFailure { _error.value = it.message }
}
