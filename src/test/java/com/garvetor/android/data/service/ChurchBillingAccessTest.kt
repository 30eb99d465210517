/*
 * Checks that ChurchBillingAccess.requireFiles refuses a group whose church has no billing
 * entitlement, and lets it through once one exists. A fresh member's profile and a group of her
 * church are written first. The refusal is caught with runCatching and compared by its message.
 * Then an entitlement with files enabled and paid thirty days ahead is written, and the same call
 * must return without throwing.
 */
package com.garvetor.android.data.service

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChurchBillingAccessTest {
    @Test
    fun filesOpenOnlyOnceTheChurchHasAPaidEntitlement() = runBlocking {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("mitglied@gemeinde.example", "geheim123").await()
        val uid = auth.currentUser!!.uid
        val db = FirebaseFirestore.getInstance()
        db.collection("profiles").document(uid).set(mapOf("churchId" to "gemeinde-1", "role" to "member")).await()
        db.collection("groups").document("gruppe-1")
            .set(mapOf("churchId" to "gemeinde-1", "name" to "Chor", "memberIds" to listOf(uid), "isDirect" to false)).await()

        // exceptionOrNull gives null when nothing was thrown, so a missing refusal fails the
        // assertion below with a null message.
        val refused = runCatching { ChurchBillingAccess.requireFiles("gruppe-1") }.exceptionOrNull()
        assertEquals(
            "Für eure Gemeinde ist derzeit kein gemeinsamer Dateibereich freigeschaltet. Bitte wende dich an eure Gemeindeleitung.",
            refused?.message,
        )

        // Only a test writes an entitlement: the app itself never does.
        db.collection("billingEntitlements").document("gemeinde-1")
            .set(mapOf("plan" to "plus", "filesEnabled" to true, "paidThrough" to System.currentTimeMillis() + 30L * 86_400_000)).await()
        // There is no assertion here: the test passes only if this call returns instead of
        // throwing.
        ChurchBillingAccess.requireFiles("gruppe-1")
    }
}
