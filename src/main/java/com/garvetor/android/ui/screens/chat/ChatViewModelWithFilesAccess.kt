/*
 * Runs operation only if ChurchBillingAccess.requireFiles returns without throwing. Failures from
 * either step become the message in _error.
 */
package com.garvetor.android.ui.screens.chat

import com.garvetor.android.data.service.ChurchBillingAccess
import java.util.concurrent.CancellationException

internal suspend fun ChatViewModel.withFilesAccess(
    groupId: String,
    write: Boolean,
    operation: suspend () -> Unit
) {
    try {
        // The second parameter of requireFiles keeps its default value.
        ChurchBillingAccess.requireFiles(groupId, write = write)
        operation()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A fixed fallback text is used when the exception has no message.
        _error.value = error.message ?: "Der Dateibereich ist nicht verfügbar."
    }
}
