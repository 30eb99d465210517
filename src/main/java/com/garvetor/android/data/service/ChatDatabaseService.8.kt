package com.garvetor.android.data.service

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.garvetor.android.data.model.SharedFileItem
import com.garvetor.android.data.model.TodoItem
import kotlinx.coroutines.tasks.await

class ChatDatabaseService(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val currentUserId: () -> String = { FirebaseAuth.getInstance().currentUser?.uid ?: "" }
) {

    companion object {
        @Volatile private var instance: ChatDatabaseService? = null
        /**
         * Double-checked locking builds one shared instance with the default Firestore and auth.
         */
        fun getInstance(): ChatDatabaseService = instance ?: synchronized(this) {
            instance ?: ChatDatabaseService().also { instance = it }
        }
    }

    // ── Member management ────────────────────────────────────────────────
    suspend fun updateMemberRole(groupId: String, userId: String, isAdmin: Boolean): Result<Unit> = try {
        val groupRef = db.collection("groups").document(groupId)
        if (isAdmin) {
            // arrayUnion adds no duplicate, and arrayRemove of an absent id changes nothing.
            groupRef.update("adminIds", FieldValue.arrayUnion(userId)).await()
        } else {
            groupRef.update("adminIds", FieldValue.arrayRemove(userId)).await()
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ── To-do items ──────────────────────────────────────────────────────
    fun listenToTodos(groupId: String, callback: (List<TodoItem>) -> Unit): ListenerRegistration =
        db.collection("groups").document(groupId).collection("todos")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                // Missing fields get defaults. A missing createdAt becomes the current time, which
                // does not match its place in the server ordering.
                callback(snapshot?.documents?.map { doc ->
                    TodoItem(
                        id = doc.id,
                        title = doc.getString("title") ?: "",
                        createdBy = doc.getString("createdBy") ?: "",
                        createdByName = doc.getString("createdByName") ?: "",
                        createdAt = doc.getTimestamp("createdAt") ?: Timestamp.now(),
                        assignmentMode = doc.getString("assignmentMode") ?: "volunteer",
                        assignedUserId = doc.getString("assignedUserId"),
                        assignedUserName = doc.getString("assignedUserName"),
                        volunteerUserIds = (doc.get("volunteerUserIds") as? List<*>)?.filterIsInstance<String>(),
                        isCompleted = doc.getBoolean("isCompleted") ?: false,
                        completedBy = doc.getString("completedBy"),
                        completedAt = doc.getTimestamp("completedAt"),
                        groupId = groupId,
                        deadline = doc.getTimestamp("deadline")
                    )
                } ?: emptyList())
            }

    suspend fun addTodo(groupId: String, todo: TodoItem): Result<String> = try {
        val ref = db.collection("groups").document(groupId).collection("todos")
            .add(mapOf(
                "title" to todo.title,
                "createdBy" to todo.createdBy,
                "createdByName" to todo.createdByName,
                "createdAt" to todo.createdAt,
                "assignmentMode" to todo.assignmentMode,
                "assignedUserId" to todo.assignedUserId,
                "assignedUserName" to todo.assignedUserName,
                "volunteerUserIds" to todo.volunteerUserIds,
                "isCompleted" to todo.isCompleted,
                "completedBy" to todo.completedBy,
                "completedAt" to todo.completedAt,
                "groupId" to groupId,
                "deadline" to todo.deadline
            )).await()
        // The id is the one Firestore generated for the new document.
        Result.success(ref.id)
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ── Shared files ─────────────────────────────────────────────────────
    fun listenToFiles(groupId: String, parentId: String?, callback: (List<SharedFileItem>) -> Unit): ListenerRegistration =
        db.collection("groups").document(groupId).collection("sharedFiles")
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                callback(
                    (snapshot?.documents?.mapNotNull { doc ->
                        doc.toObject(SharedFileItem::class.java)?.copy(id = doc.id)
                    } ?: emptyList())
                        .filter { (it.parentId ?: "") == (parentId ?: "") }
                        .sortedWith(compareBy<SharedFileItem> { it.kind != "folder" }.thenBy { it.name.lowercase() })
                )
            }

    // ── Chat poll voting ─────────────────────────────────────────────────
    /**
     * Votes in a chat poll inside a transaction. Updates both the message's `votes` map and the
     * embedded `currentPoll.votes` map. Voting again for the same option removes the vote.
     */
    suspend fun voteInChatPoll(
        groupId: String,
        messageId: String,
        optionId: String,
        userId: String
    ): Result<Unit> = try {
        // Read the message and toggle the user's vote in both vote maps within one transaction.
        db.runTransaction<Unit> { tx ->
            val activity = DatabaseService.shared

            val messagesRef = activity.messagesRef(groupId)
            val messageDoc = tx.get(messagesRef.document(messageId))
            // The read must come before the update because Firestore transactions require all
            // reads first. If another write changes the message meanwhile, the transaction
            // retries, so concurrent votes are not lost.
            val currentVotes      = messageDoc.get("votes") as? Map<String, List<String>> ?: emptyMap()
            val currentPoll       = messageDoc.get("currentPoll") as? Map<String, Any?> ?: emptyMap()
            val currentPollVotes  = currentPoll["votes"] as? Map<String, List<String>> ?: emptyMap()
            val currentVoterIds   = currentVotes[optionId] ?: emptyList()
            val currentPollVoters = currentPollVotes[optionId] ?: emptyList()
            // Each map is toggled by its own membership. If the two maps disagree for this user,
            // one list may gain the user while the other loses them.
            val updatedVoterIds   = if (userId in currentVoterIds)
                currentVoterIds.filterNot { it == userId }
            else
                currentVoterIds + userId
            val updatedPollVoters = if (userId in currentPollVoters)
                currentPollVoters.filterNot { it == userId }
            else
                currentPollVoters + userId
            // Only the chosen option's list is replaced. Votes under other options stay, so
            // `votes` {a:[u1]} plus u1 voting b gives {a:[u1], b:[u1]}.
            val updatedVotes   = currentVotes + (optionId to updatedVoterIds)
            val updatedPollVotes = currentPollVotes + (optionId to updatedPollVoters)
            // The dotted path replaces only the nested `votes` map and leaves the other
            // `currentPoll` fields untouched.
            tx.update(messagesRef.document(messageId), mapOf(
                "votes" to updatedVotes,
                "currentPoll.votes" to updatedPollVotes
            ))
        }.await()
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
