package com.garvetor.android.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.garvetor.android.data.model.ChurchBillingState
import com.garvetor.android.data.service.ChurchBillingAccess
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
            ChurchBillingAccess.entitlement(doc)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            ChurchBillingState(ChurchBillingState.Phase.UNAVAILABLE)
        }
    }
    return state
}
