package com.garvetor.android.data.service

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.garvetor.android.data.model.Channel
import com.garvetor.android.data.model.TodoItem
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

class ChatDatabaseService(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val currentUserId: () -> String = { FirebaseAuth.getInstance().currentUser?.uid ?: "" }
) {

    // ---- Channels ----

    suspend fun joinChannel(channelId: String, userId: String, inviteCode: String): Result<Unit> {
        return runCatching {
            val payload = JSONObject()
                .put("channelId", channelId)
                .put("code", inviteCode)
            PrivateAccess.channel("join", payload)
            Unit
        }
    }

    // ---- Todos ----

    suspend fun toggleTodo(groupId: String, todo: TodoItem, userId: String): Result<Unit> {
        return runCatching {
            db.collection("groups").document(groupId)
                .collection("todos")
                .document(requireNotNull(todo.id))
                .update(
                    mapOf(
                        "isCompleted" to !todo.isCompleted,
                        "completedBy" to if (!todo.isCompleted) userId else null,
                        "completedAt" to if (!todo.isCompleted) Timestamp.now() else null
                    )
                )
                .await()
        }
    }

    // ---- Channel Join Requests --------------------------------------------------

    /**
     * Sends a join request for a channel.
     * Creates a `channelJoinRequests/{channelId}_{userId}` document with the
     * approverIds field set to the channel creator + all group admins.
     */
    suspend fun requestChannelJoin(channel: Channel, userId: String): Result<Unit> {
        return runCatching {
            // A profile without fullName still yields a request with an empty userName.
            val profileDoc = db.collection("profiles").document(userId).get().await()

            // Collect approver IDs: channel creator + admins of every group in this channel
            val groupDocs = db.collection("groups")
                .whereEqualTo("channelId", channel.id)
                .get().await()
            // A group whose adminIds is missing or not a list adds no one, and non-string entries
            // are skipped.
            val groupAdminIds = groupDocs.documents.flatMap { doc ->
                (doc.get("adminIds") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
            }
            // The creator comes first and duplicates are dropped, e.g. a creator who also
            // administers a group appears once.
            val approverIds = (listOf(channel.createdBy) + groupAdminIds).distinct()

            // The ID is derived from channel and user, so each user has at most one request
            // document per channel.
            val requestRef = db.collection("channelJoinRequests")
                .document("${channel.id}_$userId")

            db.runTransaction { tx ->
                val existing = tx.get(requestRef)
                // The status is read inside the transaction, so two concurrent requests cannot
                // both pass this check. Only a pending request blocks; an earlier request with
                // another status, or none, is overwritten by the set below.
                if (existing.getString("status") == "pending") {
                    // runCatching turns this into Result.failure carrying this message.
                    throw IllegalArgumentException("Deine Anfrage wurde bereits gesendet.")
                }
                tx.set(
                    requestRef,
                    mapOf(
                        "channelId" to channel.id,
                        "channelName" to channel.name,
                        "churchId" to channel.churchId,
                        "userId" to userId,
                        "userName" to (profileDoc.getString("fullName") ?: ""),
                        "userAvatarUrl" to profileDoc.getString("avatarUrl"),
                        "status" to "pending",
                        "createdAt" to Timestamp.now(),
                        "approverIds" to approverIds
                    )
                )
            }.await()
        }
    }

    companion object {
        @Volatile private var instance: ChatDatabaseService? = null
        fun getInstance(): ChatDatabaseService =
            instance ?: synchronized(this) { instance ?: ChatDatabaseService().also { instance = it } }
    }
}
