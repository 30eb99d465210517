package com.garvetor.android.data.service

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Transaction
import com.garvetor.android.data.model.UserProfile
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

class ChatDatabaseService(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val currentUserId: () -> String = { FirebaseAuth.getInstance().currentUser?.uid.orEmpty() }
) {

    companion object {
        @Volatile private var instance: ChatDatabaseService? = null
        fun getInstance(): ChatDatabaseService =
            instance ?: synchronized(this) { instance ?: ChatDatabaseService().also { instance = it } }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    // Updates the member names of an existing direct chat, or creates the chat with them.
    private fun createDirectChatTransaction(
        chatRef: DocumentReference, memberNames: Map<String, String>, db: ChatDatabaseService,
        other: UserProfile, members: List<String>, adminId: String,
        tx: Transaction
    ): Transaction = if (tx.get(chatRef).exists()) tx.update(chatRef, "memberNames", memberNames)
        else tx.set(chatRef, db.groupData(other.churchId ?: "", other.fullName, "", members, adminId, isDirect = true) + ("memberNames" to memberNames))

    // Direct chats get no admins, and channel chats are read-only for members. memberIds is
    // deduplicated, so ["a","b","a"] becomes ["a","b"].
    private fun groupData(
        garveTorId: String,
        name: String,
        description: String,
        members: List<String>,
        adminId: String,
        isDirect: Boolean = false,
        channelId: String? = null
    ): Map<String, Any?> = mapOf(
        "churchId"            to garveTorId,
        "name"                to name,
        "description"         to description,
        "memberIds"           to members.distinct(),
        "adminIds"            to if (isDirect) emptyList<String>() else listOf(adminId),
        "isDirect"            to isDirect,
        "isChannel"           to (channelId != null),
        "channelId"           to channelId,
        "lastMessageAt"       to Timestamp.now(),
        "lastMessageText"     to "",
        "lastMessageSenderId" to "",
        "lastMessageSenderName" to "",
        "lastMessageReadBy"   to members,
        "isReadOnlyForMembers" to if (channelId != null) true else false,
        "filesEnabled"        to false
    )

    // ── Create Gruppe ─────────────────────────────────────────────────────────

    suspend fun createGroup(
        churchId: String,
        name: String,
        description: String,
        memberIds: List<String>,
        owner: String,
        imageUrl: String? = null
    ): Result<String> = runCatching {
        // A blank name or church id fails the Result before any document is written. The name is
        // checked before trimming, so "  " is rejected.
        require(name.isNotBlank() && churchId.isNotBlank())
        val ref = db.collection("groups").document()
        // Adds the owner so the creator is always a member and the only admin; duplicates are
        // removed in groupData.
        ref.set(groupData(churchId, name.trim(), description.trim(), memberIds + owner, owner) + ("groupImageUrl" to imageUrl)).await()
        ref.id
    }

    // ── Create Kanal ──────────────────────────────────────────────────────────

    suspend fun createChannel(
        churchId: String,
        name: String,
        description: String,
        joinMode: String,
        owner: String,
        imageUrl: String? = null
    ): Result<String> = runCatching {
        val payload = JSONObject()
            .put("name", name).put("description", description).put("joinMode", joinMode)
        // A non-JSONObject reply or a missing "channelId" throws, and runCatching turns that into
        // a failed Result.
        val channelId = (PrivateAccess.channel("create", payload) as JSONObject).getString("channelId")
        // Runs after the channel already exists, so a failed logo update returns a failure even
        // though the channel was created.
        if (imageUrl != null) db.collection("channels").document(channelId).update("logoUrl", imageUrl).await()
        channelId
    }

    // ── Channel-Chat holen ────────────────────────────────────────────────────

    suspend fun channelGroup(channelId: String): Result<String> = runCatching {
        // Only the first matching group is used. Without one, the Result fails with that message.
        db.collection("groups")
            .whereEqualTo("channelId", channelId)
            .get().await()
            .documents.firstOrNull()?.id
            ?: error("Der Kanal-Chat ist noch nicht vorhanden.")
    }
}
