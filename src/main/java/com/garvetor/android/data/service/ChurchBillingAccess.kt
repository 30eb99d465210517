/*
 * Re-checks a user's access to a group's shared files against server-only reads, bypassing the
 * local cache. It throws IllegalStateException through error() with a German user-facing message
 * at the first failed check. The checks run in this order: signed in, group is not direct, user is
 * a member, profile church matches the group's church, billing allows the access. The uid is then
 * checked again at the end. entitlement() turns a billingEntitlements document into a
 * ChurchBillingState.
 */
package com.garvetor.android.data.service

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.garvetor.android.data.model.ChurchBillingState
import kotlinx.coroutines.tasks.await

/** Re-checks membership and billing before shared-file access. */
object ChurchBillingAccess {
    suspend fun requireFiles(groupId: String, requireEnabled: Boolean = true, write: Boolean = true) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: error("Bitte melde dich erneut an.")
        val db = FirebaseFirestore.getInstance()
        val group = db.collection("groups").document(groupId).get(Source.SERVER).await()
        if (group.getBoolean("isDirect") == true) error("Dieser Chat hat keinen gemeinsamen Dateibereich.")
        val memberIds = group.get("memberIds") as? List<*>
        // A missing memberIds field or one that is not a list fails here too, because null is not
        // true.
        if (memberIds?.contains(uid) != true) error("Du bist nicht Mitglied dieser Gruppe.")
        val churchId = group.getString("churchId") ?: error("Die Gemeinde konnte nicht zugeordnet werden.")
        val profile = db.collection("profiles").document(uid).get(Source.SERVER).await()
        if (profile.getString("churchId") != churchId) {
            error("Dieser Dateibereich gehört nicht zu deiner aktuellen Gemeinde.")
        }
        val doc = db.collection("billingEntitlements").document(churchId).get(Source.SERVER).await()
        val state = entitlement(doc)
        // Checked before allowsFiles, so a write to a read-only church gets this message rather
        // than the general one.
        if (write && state.isReadOnly()) error("Diese Gemeinde ist schreibgeschützt. Bitte sichere vorhandene Inhalte.")
        if (!state.allowsFiles()) error(state.message())
        // Detect an account switch that finished while the entitlement was loading.
        if (FirebaseAuth.getInstance().currentUser?.uid != uid) error("Bitte melde dich erneut an.")
    }

    /**
     * Missing fields become an empty plan, false for filesEnabled, and 0 for each timestamp.
     */
    fun entitlement(doc: DocumentSnapshot) = ChurchBillingState(
        ChurchBillingState.Phase.READY,
        doc.getString("plan").orEmpty(),
        doc.getBoolean("filesEnabled") == true,
        doc.getLong("paidThrough") ?: 0L,
        doc.getLong("endsAt") ?: 0L,
        doc.getLong("exportUntil") ?: 0L,
        doc.getLong("deleteAt") ?: 0L,
        doc.getLong("filesReadUntil") ?: 0L,
    )
}
