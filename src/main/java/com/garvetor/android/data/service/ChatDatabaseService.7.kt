package com.garvetor.android.data.service

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.garvetor.android.data.model.Message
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
        instance ?: ChatDatabaseService().also { instance = it }
      }
  }

  // Marks the messages of other senders as delivered (and read, if requested) for the signed-in user.
  suspend fun markMessages(
    groupId: String,
    userId: String,
    messages: List<Message>,
    read: Boolean
  ): Result<Unit> = runCatching {
    // With nobody signed in this never holds, and runCatching turns the thrown exception into a
    // failed Result.
    require(userId == FirebaseAuth.getInstance().currentUser?.uid)
    val eligible = messages.filter {
      // Messages without an id are skipped, and so is a message whose target list already holds
      // this user.
      it.senderId != userId && it.id != null &&
        userId !in ((if (read) it.readBy else it.deliveredTo) ?: emptyList())
    }
    // Each chunk is committed as its own batch to stay under Firestore's 500-write batch limit, so
    // a failed commit leaves earlier chunks written.
    eligible.chunked(400).forEach { chunk ->
      val batch = db.batch()
      chunk.forEach { message ->
        val payload = mutableMapOf<String, Any>("deliveredTo" to FieldValue.arrayUnion(userId))
        if (read) payload["readBy"] = FieldValue.arrayUnion(userId)
        batch.update(
          db.collection("groups").document(groupId).collection("messages")
            .document(message.id!!),
          payload
        )
      }
      batch.commit().await()
    }

    if (read && eligible.isNotEmpty()) {
      val groupRef = db.collection("groups").document(groupId)
      // Mirrors the read state onto the group (and its channel) when the group's last message was read.
      db.runTransaction { transaction ->
        val group = transaction.get(groupRef)
        val lastMatch = eligible.firstOrNull {
          // When the group has no lastMessageId, the last message is matched by its creation
          // timestamp instead.
          it.id == group.getString("lastMessageId") ||
            group.getString("lastMessageId") == null &&
            it.createdAt == group.getTimestamp("lastMessageAt")
        }
        if (lastMatch != null) {
          transaction.update(groupRef, "lastMessageReadBy", FieldValue.arrayUnion(userId))
          // A blank channelId is treated as no linked channel.
          group.getString("channelId")?.takeIf { it.isNotBlank() }?.let { channelId ->
            transaction.update(
              db.collection("channels").document(channelId),
              "lastMessageReadBy",
              FieldValue.arrayUnion(userId)
            )
          }
        }
      }.await()
    }
  }


  // Updates the group and copies the channel-relevant fields to its linked channel, if any.
  suspend fun updateGroup(groupId: String, updates: Map<String, Any>): Result<Unit> = try {
    val groupRef = db.collection("groups").document(groupId)
    val current = groupRef.get().await()

    val batch = db.batch()
    batch.update(groupRef, updates)

    current.getString("channelId")?.let { channelId ->
      val allowed = listOf("name", "description", "filesEnabled", "fileReaderIds", "fileWriterIds", "writerIds")
      // If no update key is in this list, the channel is not written.
      val channelUpdates = updates.filterKeys { it in allowed }
      if (channelUpdates.isNotEmpty()) {
        batch.update(db.collection("channels").document(channelId), channelUpdates)
      }
    }
    batch.commit().await()
    Result.success(Unit)
  } catch (e: Exception) {
    Result.failure(e)
  }

}
