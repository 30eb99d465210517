package com.garvetor.android.data.service

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.garvetor.android.data.model.UserProfile
import kotlinx.coroutines.tasks.await

class ChatDatabaseService(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val currentUserId: () -> String = { FirebaseAuth.getInstance().currentUser?.uid ?: "" }
) {

    companion object {
        @Volatile
        private var instance: ChatDatabaseService? = null

        fun getInstance(): ChatDatabaseService {
            return instance ?: synchronized(this) {
                // Second check inside the lock keeps two racing threads from creating separate
                // instances; @Volatile makes the assignment visible to them.
                instance ?: ChatDatabaseService().also { instance = it }
            }
        }
    }

    // MARK: - Gruppen-Verwaltung

    suspend fun deleteFileItem(groupId: String, itemId: String): Result<Unit> {
        return try {
            val collection = db.collection("groups")
                .document(groupId)
                .collection("sharedFiles")

            val doc = collection.document(itemId).get().await()

            // A folder may only be deleted once it has no children left.
            val type = doc.getString("type")
            if (type == "folder") {
                val children = collection
                    .whereEqualTo("parentId", itemId)
                    .limit(1)
                    .get()
                    .await()

                // Only existence matters, so one child document is enough to refuse deletion; the
                // exception is caught below and returned as a failure carrying this message.
                if (!children.isEmpty) {
                    throw IllegalArgumentException("Bitte leere den Ordner zuerst.")
                }
            }

            collection.document(itemId).delete().await()

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun renameFileItem(groupId: String, itemId: String, newName: String): Result<Unit> {
        return try {
            db.collection("groups")
                .document(groupId)
                .collection("sharedFiles")
                .document(itemId)
                .update("name", newName)
                .await()

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun listenToChurchMembers(
        churchId: String,
        userId: String,
        callback: (List<UserProfile>) -> Unit
    ): ListenerRegistration {
        return db.collection("profiles")
            .whereEqualTo("churchId", churchId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // On error the callback is not invoked, so listeners keep the last delivered
                    // list.
                    return@addSnapshotListener
                }

                // The caller's own profile is left out. A null snapshot yields an empty list, and
                // profiles without fullName sort first.
                val members = snapshot?.documents?.filter { doc ->
                    doc.id != userId
                }?.map { doc ->
                    val fullName = doc.getString("fullName") ?: ""
                    val username = doc.getString("username") ?: ""
                    val churchId = doc.getString("churchId")
                    // Profiles may store the picture under either field; avatarUrl wins when both
                    // are set.
                    val avatarUrl = doc.getString("avatarUrl") ?: doc.getString("profileImageUrl")
                    val role = doc.getString("role") ?: "member"

                    UserProfile(
                        id = doc.id,
                        username = username,
                        fullName = fullName,
                        churchId = churchId,
                        avatarUrl = avatarUrl,
                        role = role
                    )
                }?.sortedBy { it.fullName } ?: emptyList()

                callback(members)
            }
    }

}
