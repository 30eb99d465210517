package com.garvetor.android.data.service

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.garvetor.android.data.model.ChatGroup
import com.garvetor.android.data.model.SharedFileItem
import kotlinx.coroutines.tasks.await

class ChatDatabaseService(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val currentUserId: () -> String? = { FirebaseAuth.getInstance().currentUser?.uid },
) {
    companion object {
        @Volatile private var instance: ChatDatabaseService? = null
        fun getInstance(): ChatDatabaseService {
            // Double-checked locking. @Volatile makes the published instance visible to other
            // threads.
            return instance ?: synchronized(this) {
                instance ?: ChatDatabaseService().also { instance = it }
            }
        }
    }

    // ── Files ─────────────────────────────────────────────────────────────────

    suspend fun copyFile(item: SharedFileItem, targetGroupId: String, parentId: String?, uid: String): Result<Unit> = runCatching {
        // The copy gets a new document id, so the source id is cleared.
        db.collection("groups").document(targetGroupId).collection("sharedFiles").add(
            item.copy(id = null, parentId = parentId.orEmpty(), senderId = uid, timestamp = Timestamp.now())
        ).await()
        Unit
    }

    // ── Leave ─────────────────────────────────────────────────────────────────

    suspend fun leaveGroup(group: ChatGroup, uid: String): Result<Unit> = runCatching {
        // One batch, so the group, channel and profile removals commit together or not at all.
        val batch = db.batch()
        // A null group id throws inside runCatching and becomes a failed Result. arrayRemove
        // leaves the array unchanged when uid is absent.
        batch.update(
            db.collection("groups").document(requireNotNull(group.id)),
            mapOf(
                "memberIds" to com.google.firebase.firestore.FieldValue.arrayRemove(uid),
                "adminIds" to com.google.firebase.firestore.FieldValue.arrayRemove(uid)
            )
        )
        group.channelId?.let { channelId ->
            val channelUpdate = mapOf(
                "memberIds" to com.google.firebase.firestore.FieldValue.arrayRemove(uid),
                "writerIds" to com.google.firebase.firestore.FieldValue.arrayRemove(uid)
            )
            batch.update(db.collection("channels").document(channelId), channelUpdate)
            batch.update(
                db.collection("profiles").document(uid),
                "joinedChannelIds",
                com.google.firebase.firestore.FieldValue.arrayRemove(channelId)
            )
        }
        batch.commit().await()
        Unit
    }

    suspend fun deleteGroup(group: ChatGroup, uid: String): Result<Unit> = runCatching {
        val groupRef = db.collection("groups").document(requireNotNull(group.id))
        val snapshot = groupRef.get().await()
        val adminIds = snapshot.get("adminIds") as? List<*>
        // The admin check reads adminIds from the stored document, not from the passed group. A
        // missing or non-list field counts as not admin and yields a failed Result.
        require(adminIds?.contains(uid) == true) { "Nur Admins dürfen löschen." }
        val batch = db.batch()
        val channelId = group.channelId
        if (channelId == null) {
            batch.delete(groupRef)
        } else {
            // Deleting the channel removes every group linked to it, this one included.
            batch.delete(db.collection("channels").document(channelId))
            // The linked groups are queried before the commit and outside the batch, so only
            // groups linked at query time are deleted.
            db.collection("groups")
                .whereEqualTo("channelId", channelId)
                .get().await().documents
                .forEach { batch.delete(it.reference) }
        }
        batch.commit().await()
        Unit
    }
}
