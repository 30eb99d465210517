package com.garvetor.android.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.garvetor.android.data.model.ChurchBillingState
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

/** The church's billing entitlement: LOADING until read, UNAVAILABLE when the read fails. */
@Composable
fun rememberChurchBilling(churchId: String?): ChurchBillingState {
    var state by remember(churchId) { mutableStateOf(ChurchBillingState()) }
    LaunchedEffect(churchId) {
        if (churchId == null) return@LaunchedEffect
        state = try {
            val doc = FirebaseFirestore.getInstance().collection("billingEntitlements").document(churchId).get().await()
            // The same fields and defaults as ChurchBillingAccess.requireFiles.
            ChurchBillingState(
                ChurchBillingState.Phase.READY,
                doc.getString("plan").orEmpty(),
                doc.getBoolean("filesEnabled") == true,
                doc.getLong("paidThrough") ?: 0L,
                doc.getLong("endsAt") ?: 0L,
                doc.getLong("exportUntil") ?: 0L,
                doc.getLong("deleteAt") ?: 0L,
                doc.getLong("filesReadUntil") ?: 0L,
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            ChurchBillingState(ChurchBillingState.Phase.UNAVAILABLE)
        }
    }
    return state
}
