package com.garvetor.android.data.service

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.garvetor.android.data.model.UserProfile
import kotlinx.coroutines.tasks.await

class ChatDatabaseService(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val currentUserId: () -> String = { FirebaseAuth.getInstance().currentUser?.uid.orEmpty() }
) {

    companion object {
        @Volatile
        private var instance: ChatDatabaseService? = null

        fun getInstance(): ChatDatabaseService =
            instance ?: synchronized(this) {
                // Second check under the lock, so threads racing past the first null check share
                // one instance.
                instance ?: ChatDatabaseService().also { instance = it }
            }
    }

    suspend fun reviewChannelRequest(
        requestId: String,
        reviewerId: String,
        accept: Boolean
    ): Result<Unit> = runCatching {
        val reqRef = db.collection("channelJoinRequests").document(requestId)
        val reqSnap = reqRef.get().await()
        val channelId = requireNotNull(reqSnap.getString("channelId"))
        val channelRef = db.collection("channels").document(channelId)
        // Queries cannot run inside a client transaction, so the linked group is found beforehand
        // and only its document is re-read in the transaction. If several groups match, only the
        // first is used.
        val groupsSnap = db.collection("groups")
            .whereEqualTo("channelId", channelId)
            .get().await()
        val groupRef = groupsSnap.documents.firstOrNull()?.reference
        // Firestore requires all transaction reads before any write, so request, channel and group
        // are read up front.
        db.runTransaction { tx ->
            val request = tx.get(reqRef)
            val channel = tx.get(channelRef)
            val group = groupRef?.let { tx.get(it) }
            // Status is re-checked inside the transaction, so two concurrent reviews cannot both
            // apply; a conflicting write makes the transaction retry.
            require(request.getString("status") == "pending") { "Diese Anfrage wurde bereits bearbeitet." }
            // The channel creator or an admin of the linked group may review the request.
            val isAdmin =
                channel.getString("createdBy") == reviewerId ||
                    (group?.get("adminIds") as? List<*>)?.contains(reviewerId) == true
            require(isAdmin) { "Keine Berechtigung zum Bearbeiten dieser Anfrage." }
            val userId = requireNotNull(request.getString("userId"))
            if (accept) {
                // arrayUnion adds the ID only if it is absent, so accepting a user who is already
                // a member changes nothing.
                tx.update(channelRef, "memberIds", FieldValue.arrayUnion(userId))
                tx.update(
                    db.collection("profiles").document(userId),
                    "joinedChannelIds",
                    FieldValue.arrayUnion(channelId)
                )
                // With no linked group, only the channel and the profile are updated.
                groupRef?.let { tx.update(it, "memberIds", FieldValue.arrayUnion(userId)) }
            }
            tx.update(
                reqRef,
                mapOf(
                    "status" to if (accept) "accepted" else "rejected",
                    "reviewedBy" to reviewerId,
                    "reviewedAt" to Timestamp.now()
                )
            )
        }.await()
    }

    /**
     * Opens the 1:1 chat between viewer and target: returns the *existing* one if there is one (no
     * duplicates), otherwise creates it. The group ID is built deterministically from the sorted
     * user IDs, so two users can never end up with multiple DMs. Returns the group ID.
     */
    suspend fun createDirectChat(userId: String, target: UserProfile): Result<String> = runCatching {
        val targetId = requireNotNull(target.id)
        require(targetId != userId)
        // Sorting makes the ID order-independent, e.g. users "b" and "a" both give "direct_a_b".
        val sorted = listOf(userId, targetId).sorted()
        val dmId = "direct_${sorted[0]}_${sorted[1]}"
        val dmRef = db.collection("groups").document(dmId)

        val currentSnap = db.collection("profiles").document(userId).get().await()
        // A missing name is stored as an empty string.
        val currentName = currentSnap.getString("fullName") ?: ""
        val memberNames = mapOf(userId to currentName, targetId to target.fullName)

        db.runTransaction { tx ->
            val existing = tx.get(dmRef)
            if (existing.exists()) return@runTransaction dmId  // already there — reuse
            tx.set(dmRef, mapOf(
                "name" to "1:1",
                "description" to "",
                "creatorId" to userId,
                "adminIds" to sorted,
                "memberIds" to sorted,
                "memberNames" to memberNames,
                "isDirectMessage" to true,
                "allowAdminTransfer" to false,
                "leaveModifiesAdminList" to false,
                "createdAt" to Timestamp.now(),
                "updatedAt" to Timestamp.now()
            ))
            dmId
        }.await()
        // Same value as dmId, whether the chat was created or reused.
        dmRef.id
    }
}
