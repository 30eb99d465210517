package com.garvetor.android.data.service

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.garvetor.android.data.model.SharedFileItem
import com.garvetor.android.data.model.UserProfile
import kotlinx.coroutines.tasks.await

class ChatDatabaseService(
    private val db: com.google.firebase.firestore.FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val currentUserId: () -> String? = { FirebaseAuth.getInstance().currentUser?.uid },
) {
    companion object {
        @Volatile
        private var instance: ChatDatabaseService? = null

        fun getInstance(): ChatDatabaseService =
            instance ?: synchronized(this) {
                instance ?: ChatDatabaseService().also { instance = it }
            }
    }

    /**
     * Schaltet die Stimme des aktuellen Nutzers für eine Umfrageoption in einer Transaktion um.
     */
    suspend fun voteInChatPoll(groupId: String, messageId: String, optionId: String): Result<Unit> {
        val userId = currentUserId() ?: return Result.failure(Exception("Nicht eingeloggt"))
        return try {
            val messageRef = db.collection("groups").document(groupId)
                .collection("messages").document(messageId)

            // Reading and writing inside one transaction lets concurrent votes retry instead of
            // overwriting each other's voterIds.
            db.runTransaction<Unit> { transaction ->
                val snapshot = transaction.get(messageRef)
                // A message without poll data ends the transaction without writing, and the call
                // still reports success.
                val pollData = snapshot.get("poll") as? Map<*, *> ?: return@runTransaction

                // Abgelaufene Umfragen nehmen keine Stimmen mehr an.
                val expiresAt = pollData["endsAt"] as? Timestamp
                if (expiresAt != null && expiresAt <= Timestamp.now()) {
                    // Throwing here aborts the transaction; the exception reaches the catch and
                    // becomes Result.failure.
                    throw IllegalArgumentException("Diese Umfrage ist beendet.")
                }

                val options = pollData["options"] as? List<*>
                    ?: return@runTransaction
                val allowMultiple = pollData["allowMultipleAnswers"] as? Boolean ?: false

                val updatedOptions = options.map { optionRaw ->
                    val option = optionRaw as Map<*, *>
                    val currentOptionId = option["id"] as? String ?: ""
                    val voterIds = (option["voterIds"] as? List<*>) ?: emptyList()

                    // The chosen option toggles the user's vote. In single-answer polls, the user
                    // is also removed from every other option.
                    val newVoterIds = when {
                        currentOptionId == optionId -> {
                            if (voterIds.contains(userId)) voterIds - userId else voterIds + userId
                        }
                        allowMultiple -> voterIds
                        else -> voterIds - userId
                    }

                    option.toMutableMap().apply {
                        this["voterIds"] = newVoterIds
                    }
                }

                transaction.update(messageRef, "poll.options", updatedOptions)
            }.await()

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Hört auf Profile der Gruppenmitglieder, abgefragt in Chunks von 10 IDs.
     */
    fun listenToGroupMembers(
        memberIds: List<String>,
        callback: (List<UserProfile>) -> Unit,
    ): ListenerRegistration {
        // Reports an empty list at once and returns a registration whose remove does nothing.
        if (memberIds.isEmpty()) {
            callback(emptyList())
            return object : ListenerRegistration {
                override fun remove() = Unit
            }
        }

        // Each query takes at most 10 IDs, so 25 distinct IDs open 3 listeners with 10, 10 and 5
        // IDs.
        val chunks = memberIds.distinct().chunked(10)
        // Aktueller Stand pro Chunk-Listener, zusammengeführt und sortiert an den Callback geliefert.
        val latestPerChunk = mutableMapOf<Int, List<UserProfile>>()
        val registrations = chunks.mapIndexed { index, chunkIds ->
            db.collection("profiles")
                .whereIn(FieldPath.documentId(), chunkIds)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) return@addSnapshotListener
                    // After an error, a chunk keeps its last result. Each update replaces only its
                    // own chunk's entry.
                    latestPerChunk[index] = snapshot?.documents?.map { doc ->
                        UserProfile(
                            id = doc.id,
                            username = doc.getString("username") ?: "",
                            fullName = doc.getString("fullName") ?: "",
                            role = doc.getString("role") ?: "member",
                            churchId = doc.getString("churchId"),
                            profileImageUrl = doc.getString("avatarUrl")
                                ?: doc.getString("profileImageUrl"),
                        )
                    } ?: emptyList()
                    // Fires on every chunk update, so early calls may hold only the chunks loaded
                    // so far.
                    callback(
                        latestPerChunk.values.flatten().sortedBy { it.fullName.lowercase() },
                    )
                }
        }
        return object : ListenerRegistration {
            override fun remove() {
                registrations.forEach { it.remove() }
            }
        }
    }

    suspend fun createFolder(
        groupId: String,
        name: String,
        parentId: String?,
    ): Result<Unit> = try {
        val user = FirebaseAuth.getInstance().currentUser
        val folder = SharedFileItem(
            name = name,
            type = "folder",
            parentId = parentId.orEmpty(),
            uploadedById = user?.uid ?: "",
        )
        db.collection("groups")
            .document(groupId)
            .collection("sharedFiles")
            .add(folder)
            .await()
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun moveFile(
        groupId: String,
        item: SharedFileItem,
        destination: String?,
    ): Result<Unit> = runCatching<Unit> {
        if (item.id == destination) {
            throw IllegalArgumentException("Ein Ordner kann nicht in sich selbst verschoben werden.")
        }
        val filesReference = db.collection("groups")
            .document(groupId)
            .collection("sharedFiles")
        var currentFolderId = destination
        val visitedFolders = mutableSetOf<String>()
        // Walks upward from the destination through parentId links, checking every ancestor; a
        // null or empty parentId marks the top level and ends the walk.
        while (!currentFolderId.isNullOrEmpty()) {
            // A destination seen twice means the parentId chain loops, and reaching item.id means
            // the destination sits inside the moved folder; either way the move is refused.
            if (!visitedFolders.add(currentFolderId) || currentFolderId == item.id) {
                throw IllegalArgumentException("Der Zielordner liegt innerhalb dieses Ordners.")
            }
            val folder = filesReference.document(currentFolderId).get().await()
            if (!folder.exists() || folder.getString("type") != "folder") {
                throw IllegalArgumentException("Der Zielordner existiert nicht.")
            }
            currentFolderId = folder.getString("parentId")
        }
        // The item is stored at the top level as an empty parentId when destination is null.
        filesReference.document(requireNotNull(item.id))
            .update("parentId", destination.orEmpty())
            .await()
    }
}
