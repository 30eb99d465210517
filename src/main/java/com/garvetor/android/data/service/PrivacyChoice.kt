/*
 * join suspends on the main thread until the dialog is answered, then sends the membership
 * payload; withdraw sends a DELETE with only the church id.
 */
package com.garvetor.android.data.service

import android.app.AlertDialog
import com.garvetor.android.PrivateMediaApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.resume

// Fetches the privacy notice and shows it to the user; the membership is only
// posted after explicit consent, declining or cancelling aborts the join.
object PrivacyChoice {
    suspend fun join(churchId: String) {
        val notice = PrivateAccess.request("garvetorPrivacyMembership", "church", JSONObject(), "GET")
        val accepted = withContext(Dispatchers.Main) {
            // With no current activity this resumes false, so join fails at the check rather than
            // hanging.
            suspendCancellableCoroutine { continuation ->
                val activity = PrivateMediaApplication.currentActivity?.get() ?: return@suspendCancellableCoroutine continuation.resume(false)
                // The isActive guards let only the first callback resume; a second resume would
                // throw.
                val dialog = AlertDialog.Builder(activity)
                    .setTitle("Freiwillige Gemeindezuordnung")
                    .setMessage(notice.getString("text"))
                    .setNegativeButton("Nicht jetzt") { _, _ -> if (continuation.isActive) continuation.resume(false) }
                    .setPositiveButton("Ausdrücklich einwilligen") { _, _ -> if (continuation.isActive) continuation.resume(true) }
                    .setOnCancelListener { if (continuation.isActive) continuation.resume(false) }
                    .create()
                // Cancelling the caller dismisses the dialog on the UI thread.
                continuation.invokeOnCancellation { activity.runOnUiThread { dialog.dismiss() } }
                dialog.show()
            }
        }
        // Throws IllegalStateException when accepted is false, skipping the membership call.
        check(accepted) { "Der Beitritt wurde abgebrochen." }
        // noticeVersion ties the consent to the notice that was shown; without a method argument,
        // request's default applies.
        PrivateAccess.request("garvetorPrivacyMembership", "church", JSONObject().put("churchId", churchId).put("explicitConsent", true).put("noticeVersion", notice.getString("version")))
    }
    suspend fun withdraw(churchId: String) {
        PrivateAccess.request("garvetorPrivacyMembership", "church", JSONObject().put("churchId", churchId), "DELETE")
    }
}
