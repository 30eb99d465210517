/*
 * Reads and writes the Firestore data behind an Android chat and church app: calendar events,
 * rooms and room reservations, chat groups and their messages, polls, to-dos, shared files,
 * channels and channel join requests. Listener methods register snapshot listeners, turn raw
 * document maps into model objects through private parse helpers with defaults, and return the
 * registration so the caller can stop listening. Write methods mostly wrap their work in a
 * `Result` or throw `IllegalArgumentException` with a user-facing message. Message sends, forwards
 * and edits also update the denormalized last-message fields on the group and, when linked, on its
 * channel. Multi-document changes use a batch or a transaction, and in each transaction every read
 * comes before the first write.
 */
package com.garvetor.android.data.service

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.Transaction
import com.garvetor.android.data.model.CalendarEvent
import com.garvetor.android.data.model.Channel
import com.garvetor.android.data.model.ChatEventPayload
import com.garvetor.android.data.model.ChatGroup
import com.garvetor.android.data.model.ChatPoll
import com.garvetor.android.data.model.ChurchRoom
import com.garvetor.android.data.model.Message
import com.garvetor.android.data.model.MessageReply
import com.garvetor.android.data.model.PollOption
import com.garvetor.android.data.model.RoomReservation
import com.garvetor.android.data.model.SharedFileItem
import com.garvetor.android.data.model.TodoItem
import com.garvetor.android.data.model.TodoListNotification
import com.garvetor.android.data.model.TodoNotificationTask
import com.garvetor.android.data.model.UserProfile
import kotlinx.coroutines.tasks.await
import java.util.Date
import kotlin.comparisons.compareBy
import org.json.JSONObject

/**
 * Service over one `FirebaseFirestore` instance. `currentUserId` is a function rather than a
 * value, so every call reads the signed-in user at that moment. `forwardMessages` also calls it a
 * second time to notice a sign-out that happens while it runs.
 */
class ChatDatabaseService(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val currentUserId: () -> String? = { FirebaseAuth.getInstance().currentUser?.uid }
) {
    // Holds the process-wide shared instance. Code that needs a different database or user source
    // builds the class directly through its constructor instead.
    companion object {
        private const val TAG = "ChatDatabaseService"

        @Volatile
        private var INSTANCE: ChatDatabaseService? = null

        /**
         * Double-checked locking. The fast path returns the existing instance without locking.
         * Inside `synchronized` the null check runs again, so two threads racing on the first call
         * still create only one service.
         */
        fun getInstance(): ChatDatabaseService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ChatDatabaseService().also { INSTANCE = it }
            }
        }
    }

    // Returns the value under `key` only when it is a Firestore `Timestamp`. A missing key, a null
    // map or a value of another type all give null.
    private fun Map<String, Any?>?.getTimestamp(key: String): Timestamp? {
        return this?.get(key) as? Timestamp
    }

    // Turns an `events` document into a `CalendarEvent`. Missing data yields an event holding only
    // its id. Missing strings fall back to empty text or a German placeholder title, and
    // `roomReservationIds` falls back to an empty list, while `roomIds` stays null when absent.
    private fun parseCalendarEvent(id: String, data: Map<String, Any?>?): CalendarEvent {
        if (data == null) {
            return CalendarEvent(id = id)
        }
        return CalendarEvent(
            id = id,
            churchId = data["churchId"] as? String ?: "",
            title = data["title"] as? String ?: "Unbekannter Termin",
            description = data["description"] as? String ?: "",
            startDate = data.getTimestamp("startDate"),
            endDate = data.getTimestamp("endDate"),
            createdAt = data.getTimestamp("createdAt"),
            // Nullable fields use null as the absent value.
            location = data["location"] as? String,
            imageUrl = data["imageUrl"] as? String,
            channelId = data["channelId"] as? String,
            createdBy = data["createdBy"] as? String,
            roomIds = data["roomIds"] as? List<String>,
            roomReservationIds = data["roomReservationIds"] as? List<String> ?: emptyList(),
            isImported = data["isImported"] as? Boolean
        )
    }

    // Maps a `roomReservations` document. When `status` is absent it is treated as "confirmed",
    // and the room and reserver names get German placeholders so the UI always has text to show.
    private fun parseRoomReservation(
        id: String,
        data: Map<String, Any?>?
    ): RoomReservation {
        if (data == null) return RoomReservation(id = id)
        return RoomReservation(
            id = id,
            churchId = data["churchId"] as? String ?: "",
            roomId = data["roomId"] as? String ?: "",
            eventId = data["eventId"] as? String,
            bookingGroupId = data["bookingGroupId"] as? String,
            roomName = data["roomName"] as? String ?: "Unbekannter Raum",
            title = data["title"] as? String ?: "Reservierung",
            notes = data["notes"] as? String ?: "",
            startDate = data.getTimestamp("startDate"),
            endDate = data.getTimestamp("endDate"),
            reservedBy = data["reservedBy"] as? String ?: "",
            reservedByName = data["reservedByName"] as? String ?: "Unbekannt",
            status = data["status"] as? String ?: "confirmed",
            createdAt = data.getTimestamp("createdAt")
        )
    }

    // `capacity` comes back from Firestore as a `Long` and is narrowed to `Int`. A missing value
    // or a value of another numeric type gives a null capacity.
    private fun parseRoom(id: String, data: Map<String, Any?>?): ChurchRoom {
        if (data == null) return ChurchRoom(id = id)
        return ChurchRoom(
            churchId = data["churchId"] as? String ?: "",
            id = id,
            name = data["name"] as? String ?: "Unbekannter Raum",
            details = data["details"] as? String ?: "",
            capacity = (data["capacity"] as? Long)?.toInt(),
            createdAt = data.getTimestamp("createdAt")
        )
    }

    // Streams a church's events ordered by `startDate`, oldest first. The combination of an
    // equality filter and an `orderBy` on a different field needs a composite index in Firestore.
    fun listenToEvents(
        churchId: String,
        callback: (List<CalendarEvent>) -> Unit
    ): ListenerRegistration {
        return db.collection("events")
            .whereEqualTo("churchId", churchId)
            .orderBy("startDate", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot: QuerySnapshot?, error ->
                if (error != null) { Log.e(TAG, "listenToEvents error", error); return@addSnapshotListener }
                // A null snapshot gives an empty list, so the callback is still called. On error
                // the method only logs, and the caller keeps whatever list it last received.
                val events = snapshot?.documents?.map { doc: DocumentSnapshot ->
                    parseCalendarEvent(doc.id, doc.data)
                } ?: emptyList()
                callback(events)
            }
    }

    // Streams the rooms stored under `churches/{churchId}/rooms`, ordered by name. Errors are
    // dropped without a callback.
    fun listenToChurchRooms(
        churchId: String,
        callback: (List<ChurchRoom>) -> Unit
    ): ListenerRegistration =
        db.collection("churches").document(churchId).collection("rooms")
            .orderBy("name", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot: QuerySnapshot?, error: FirebaseFirestoreException? ->
                if (error != null) return@addSnapshotListener
                // Each room document is parsed on its own. An empty collection reaches the
                // callback as an empty list.
                callback(snapshot?.documents?.map { doc: DocumentSnapshot -> parseRoom(doc.id, doc.data) } ?: emptyList())
            }

    // Streams a church's reservations ordered by `startDate`, oldest first. On error the callback
    // is not called.
    fun listenToRoomReservations(
        churchId: String,
        callback: (List<RoomReservation>) -> Unit
    ): ListenerRegistration =
        db.collection("churches").document(churchId).collection("roomReservations")
            .orderBy("startDate", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot: QuerySnapshot?, error: FirebaseFirestoreException? ->
                if (error != null) return@addSnapshotListener
                // Every reservation document becomes a `RoomReservation` through
                // `parseRoomReservation`. Documents without data still produce an object carrying
                // just their id.
                callback(snapshot?.documents?.map { doc: DocumentSnapshot ->
                    parseRoomReservation(doc.id, doc.data)
                } ?: emptyList())
            }

    // Stores one reservation through `RoomBookingService.commit`. Any exception it throws is
    // returned as a failed `Result` instead of being thrown on.
    suspend fun createRoomReservation(reservation: RoomReservation): Result<Unit> {
        return try {
            // A blank id is replaced with a new random document id. `document()` only creates a
            // reference, so no write happens at this step.
            val reservationId = reservation.id.ifBlank {
                db.collection("churches").document(reservation.churchId).collection("roomReservations").document().id
            }
            // The copy with the final id is passed as a one-element list, together with the church
            // the reservation belongs to.
            RoomBookingService(db).commit(listOf(reservation.copy(id = reservationId)), reservation.churchId)
            Result.success(Unit)
        } catch (e: Exception) { Result.failure(e) }
    }

    // Writes all events in one batch, so either every event is stored or none are. Each document
    // is fully replaced by the serialized `CalendarEvent` under its own id.
    suspend fun saveEvents(events: List<CalendarEvent>): Result<Unit> {
        return try {
            // A batch holds at most 500 writes in Firestore, so a longer list makes the commit
            // fail and returns a failed `Result`.
            val batch = db.batch()
            events.forEach { event: CalendarEvent ->
                val docRef = db.collection("events").document(event.id)
                batch.set(docRef, event)
            }
            batch.commit().await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Chat ──────────────────────────────────────────────────────────────────

    /**
     * Realtime listener for the chat groups the user is a member of. Ordered by lastMessageAt DESC.
     */
    fun listenToGroups(userId: String, callback: (List<ChatGroup>) -> Unit): ListenerRegistration =
        db.collection("groups")
            .whereArrayContains("memberIds", userId)
            .orderBy("lastMessageAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                // `mapNotNull` drops every document that `parseGroup` rejects, so a group with
                // missing data is left out of the list instead of breaking it.
                callback(snapshot?.documents?.mapNotNull { doc ->
                    parseGroup(doc.id, doc.data)
                } ?: emptyList())
            }

    // Returns null for a document without data, or when building the group throws. The `as?` casts
    // on generic lists and maps are unchecked, so wrong element types are not caught here.
    private fun parseGroup(id: String, data: Map<String, Any?>?): ChatGroup? {
            if (data == null) return null
            // A missing `lastMessageAt` becomes the current time, in milliseconds. Such a group
            // sorts as if it had just received a message.
            return try {
                ChatGroup(
                    id = id,
                    churchId = data["churchId"] as? String ?: "",
                    name = data["name"] as? String ?: "",
                    memberIds = data["memberIds"] as? List<String> ?: emptyList(),
                    isDirect = data["isDirect"] as? Boolean ?: false,
                    lastMessageAt = (data["lastMessageAt"] as? Timestamp)?.toDate()?.time ?: System.currentTimeMillis(),
                    lastMessageText = data["lastMessageText"] as? String,
                    lastMessageSenderName = data["lastMessageSenderName"] as? String,
                    memberNames = data["memberNames"] as? Map<String, String>,
                    memberAvatars = data["memberAvatars"] as? Map<String, String>,
                    lastMessageSenderId = data["lastMessageSenderId"] as? String,
                    lastMessageReadBy = data["lastMessageReadBy"] as? List<String>,
                    adminIds = data["adminIds"] as? List<String>,
                    description = data["description"] as? String,
                    groupImageUrl = data["groupImageUrl"] as? String,
                    isReadOnlyForMembers = data["isReadOnlyForMembers"] as? Boolean,
                    isChannel = data["isChannel"] as? Boolean,
                    channelId = data["channelId"] as? String,
                    filesEnabled = data["filesEnabled"] as? Boolean,
                    fileReaderIds = data["fileReaderIds"] as? List<String>,
                    fileWriterIds = data["fileWriterIds"] as? List<String>,
                )
            } catch (e: Exception) { null }
    }

    /**
     * Realtime listener for messages in a group. Ordered by createdAt ASC.
     *
     * [MetadataChanges.INCLUDE] is used so that the listener fires not only when
     * server-confirmed data changes, but also when a *local* pending write is added or
     * acknowledged.
     *
     * pendingWrites is derived from the snapshot's pending writes, the absence of a sentAt
     * timestamp and the presence of recipientIds in the message document.
     */
    fun listenToMessages(groupId: String, callback: (List<Message>) -> Unit): ListenerRegistration =
        db.collection("groups").document(groupId).collection("messages")
            .orderBy("createdAt", Query.Direction.ASCENDING)
            .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, error ->
                if (error != null) return@addSnapshotListener
                // Each message is parsed first, and only `pendingWrites` is overridden afterwards
                // from the live snapshot metadata. With `MetadataChanges.INCLUDE`, the same
                // message can be delivered again once the server confirms it, at which point the
                // flag turns false.
                callback(snapshot?.documents?.map { doc ->
                    val base = parseMessage(doc.id, doc.data)
                    // A message is pending when it has local writes not yet confirmed,
                    // has no sentAt timestamp yet and carries recipientIds.
                    base.copy(pendingWrites = doc.metadata.hasPendingWrites() &&
                        doc.getTimestamp("sentAt") == null &&
                        doc.contains("recipientIds"))
                } ?: emptyList())
            }

    // Builds a `Message` from a document map in which every field is optional. Blank text becomes
    // null. A missing `createdAt` becomes `Timestamp.now()`, so such a message sorts as if it had
    // just been created.
    private fun parseMessage(id: String, data: Map<String, Any?>?): Message {
        // Keeps only reaction entries whose key and value are both strings, giving a map from user
        // id to emoji. A missing `reactions` field gives null rather than an empty map.
        val reactions = (data?.get("reactions") as? Map<*, *>)
            ?.entries?.mapNotNull { (k, v) ->
                if (k is String && v is String) k to v else null
            }
            ?.toMap()
        val editedAt = data?.get("editedAt") as? Timestamp
        val isDeleted = data?.get("isDeleted") as? Boolean
        val deletedAt = data?.get("deletedAt") as? Timestamp
        val isForwarded = data?.get("isForwarded") as? Boolean
        // A reply reference is built only when `replyTo` has a string `messageId`. Without one,
        // the whole reply is dropped even if the other reply fields are present.
        val replyTo = (data?.get("replyTo") as? Map<*, *>)?.let { r ->
            (r["messageId"] as? String)?.let { messageId ->
                MessageReply(
                    messageId = messageId,
                    senderId = r["senderId"] as? String ?: "",
                    senderName = r["senderName"] as? String ?: "",
                    preview = r["preview"] as? String ?: "",
                )
            }
        }
        // The nested poll, chat event and to-do payloads go through their own parsers. Each
        // returns null when its sub-map is absent.
        return Message(
            id = id,
            senderId = data?.get("senderId") as? String ?: "",
            senderName = data?.get("senderName") as? String ?: "",
            senderAvatarUrl = data?.get("senderAvatarUrl") as? String,
            text = (data?.get("text") as? String)?.takeIf { it.isNotBlank() },
            mediaUrls = data?.get("mediaUrls") as? List<String>,
            attachmentUrls = data?.get("attachmentUrls") as? List<String>,
            createdAt = data?.get("createdAt") as? Timestamp ?: Timestamp.now(),
            groupId = data?.get("groupId") as? String,
            deliveredTo = data?.get("deliveredTo") as? List<String>,
            readBy = data?.get("readBy") as? List<String>,
            poll = parsePoll(data?.get("poll") as? Map<String, Any?>),
            chatEvent = parseChatEvent(data?.get("chatEvent") as? Map<String, Any?>),
            mentionedUserIds = data?.get("mentionedUserIds") as? List<String>,
            recipientIds = data?.get("recipientIds") as? List<String>,
            replyTo = replyTo,
            reactions = reactions,
            editedAt = editedAt,
            isDeleted = isDeleted,
            deletedAt = deletedAt,
            isForwarded = isForwarded,
            todoListNotification = parseTodoListNotification(data?.get("todoListNotification") as? Map<String, Any?>),
        )
    }

    // A poll without an `options` list is treated as no poll at all, and returns null.
    private fun parsePoll(pollData: Map<String, Any?>?): ChatPoll? {
        if (pollData == null) return null
        // If `options` is missing or is not a list, the `as?` gives null and the Elvis operator
        // returns null from the whole function.
        val optionsList = pollData["options"] as? List<*> ?: return null
        // Every option entry is cast to a map with `as`. Option id and text default to empty
        // strings, and the voter list defaults to empty.
        val options = optionsList.map { opt ->
            val m = opt as Map<*, *>
            PollOption(
                id = m["id"] as? String ?: "",
                text = m["text"] as? String ?: "",
                voterIds = m["voterIds"] as? List<String> ?: emptyList(),
            )
        }
        return ChatPoll(
            question = pollData["question"] as? String ?: "",
            options = options,
            allowMultipleAnswers = pollData["allowMultipleAnswers"] as? Boolean ?: false,
            hideVoters = pollData["hideVoters"] as? Boolean ?: false,
            endsAt = pollData["endsAt"] as? Timestamp,
        )
    }

    // A chat event with no dates gets `Timestamp.now()` for both start and end. It then shows as
    // starting and ending at read time.
    private fun parseChatEvent(eventData: Map<String, Any?>?): ChatEventPayload? {
        if (eventData == null) return null
        return ChatEventPayload(
            title = eventData["title"] as? String ?: "",
            description = eventData["description"] as? String ?: "",
            startDate = eventData["startDate"] as? Timestamp ?: Timestamp.now(),
            endDate = eventData["endDate"] as? Timestamp ?: Timestamp.now(),
            location = eventData["location"] as? String,
            imageUrl = eventData["imageUrl"] as? String,
            isChatOnly = eventData["isChatOnly"] as? Boolean ?: false,
            headerLabel = eventData["headerLabel"] as? String,
        )
    }

    // Builds a TodoListNotification from a raw todo-list map, coercing each field to its
    // expected type and falling back to defaults where needed.
    private fun parseTodoListNotification(todoData: Map<String, Any?>?): TodoListNotification? {
        if (todoData == null) return null
        return TodoListNotification(
            title = todoData["title"] as? String ?: "",
            createdBy = todoData["createdBy"] as? String ?: "",
            createdByName = todoData["createdByName"] as? String ?: "",
            createdAt = todoData["createdAt"] as? Timestamp ?: Timestamp.now(),
            todoCount = (todoData["todoCount"] as? Number)?.toInt()
                ?: (todoData["tasks"] as? List<*>)?.size
                ?: 0,
            preview = todoData["preview"] as? String,
            deadline = todoData["deadline"] as? Timestamp,
            assignmentMode = todoData["assignmentMode"] as? String,
            todoIds = (todoData["todoIds"] as? List<*>)?.mapNotNull { it as? String },
            tasks = (todoData["tasks"] as? List<*>)?.mapNotNull { taskObj ->
                val task = taskObj as? Map<String, Any?> ?: return@mapNotNull null
                TodoNotificationTask(
                    id = task["id"] as? String,
                    title = task["title"] as? String ?: "",
                    assignmentMode = task["assignmentMode"] as? String ?: "volunteer",
                    assignedUserId = task["assignedUserId"] as? String,
                    assignedUserName = task["assignedUserName"] as? String,
                    volunteerUserIds = (task["volunteerUserIds"] as? List<*>)?.mapNotNull { it as? String },
                    deadline = task["deadline"] as? Timestamp,
                    isCompleted = task["isCompleted"] as? Boolean ?: false
                )
            },
            assignedTo = todoData["assignedTo"] as? String,
            assignedToName = todoData["assignedToName"] as? String,
            volunteerIds = (todoData["volunteerIds"] as? List<*>)?.mapNotNull { it as? String },
            completed = todoData["completed"] as? Boolean,
            completedAt = todoData["completedAt"] as? Timestamp
        )
    }

    // Copies up to 100 messages from one group into another as new messages sent by the current
    // user, in a single batch. Every check reads from the server, bypassing the local cache. Any
    // failed rule throws `IllegalArgumentException` with a German message.
    suspend fun forwardMessages(
        sourceGroupId: String,
        messageIds: List<String>,
        targetGroupId: String,
    ) {
        val user = currentUserId() ?: throw IllegalArgumentException("Bitte melde dich an.")
        // Duplicate ids are removed before the count is checked. Example: ["a","a","b"] becomes
        // ["a","b"], which counts as 2 and passes the 1–100 check.
        val ids = messageIds.distinct()
        if (ids.isEmpty() || ids.size > 100) {
            throw IllegalArgumentException("Bitte wähle zwischen 1 und 100 Nachrichten aus.")
        }
        val sourceGroup = db.collection("groups").document(sourceGroupId)
        val targetGroup = db.collection("groups").document(targetGroupId)
        // Both group documents are read with `Source.SERVER`, so the membership checks use current
        // data and not the local cache.
        val source = sourceGroup.get(Source.SERVER).await()
        val target = targetGroup.get(Source.SERVER).await()
        val sourceMembers = source.get("memberIds") as? List<*> ?: emptyList<Any>()
        val targetMembers = (target.get("memberIds") as? List<*> ?: emptyList<Any>()).filterIsInstance<String>()
        // The user must be a member of both groups, and the target must not be a channel. If the
        // target is read-only for members, the user must also be one of its admins.
        val canAccess =
            sourceMembers.contains(user) &&
                targetMembers.contains(user) &&
                target.getBoolean("isChannel") != true &&
                (target.getBoolean("isReadOnlyForMembers") != true ||
                    (target.get("adminIds") as? List<*>)?.contains(user) == true)
        if (!canAccess) {
            throw IllegalArgumentException("In diesen Chat kannst du nicht weiterleiten.")
        }
        // Each original is read one after another. A missing or deleted message stops the whole
        // forward before anything is written.
        val originals =
            ids.map { id ->
                val snap = sourceGroup.collection("messages").document(id).get(Source.SERVER).await()
                if (!snap.exists() || snap.getBoolean("isDeleted") == true) {
                    throw IllegalArgumentException("Eine Nachricht wurde inzwischen gelöscht.")
                }
                snap
            }.sortedWith(compareBy(DocumentSnapshot::forwardSortTime, DocumentSnapshot::forwardSortId))
        // The sender profile is read from the server. The second `currentUserId()` check rejects
        // the forward if the signed-in user changed while the reads were running.
        val profile = db.collection("profiles").document(user).get(Source.SERVER).await()
        if (!profile.exists() || currentUserId() != user) {
            throw IllegalArgumentException("Bitte melde dich erneut an.")
        }
        val senderName = profile.getString("fullName") ?: "Mitglied"
        val batch = db.batch()
        // One base time is shared by all copies, so each copy's `createdAt` can be offset from it
        // by its index.
        val base = System.currentTimeMillis()
        // Each copy starts from the full original data. Fields below are then removed or rewritten
        // so the copy looks like a fresh message from the forwarding user.
        originals.forEachIndexed { index, snapshot ->
            val data = (snapshot.data ?: emptyMap()).toMutableMap()
            // Removes delivery, read, reply, reaction, edit, deletion and mention state. None of
            // it carries over from the original message.
            listOf("deliveredTo", "readBy", "recipientIds", "sentAt", "replyTo", "reactions", "editedAt", "isDeleted", "deletedAt", "mentionedUserIds", "pendingWrites").forEach { data.remove(it) }
            data["senderId"] = user
            data["senderName"] = senderName
            // Uses the forwarder's avatar when their profile has one. Otherwise the `?:` branch
            // removes the original sender's avatar, so no stale image is left behind.
            profile.getString("avatarUrl")?.let { data["senderAvatarUrl"] = it } ?: data.remove("senderAvatarUrl")
            data["groupId"] = targetGroupId
            // Adds the index in milliseconds to the base time. Example: a base of 1000 gives 1000,
            // 1001 and 1002 for three messages, keeping them in a strict order under the
            // `createdAt` sorting of `listenToMessages`.
            val timestamp = Timestamp(Date(base + index))
            data["createdAt"] = timestamp
            data["sentAt"] = FieldValue.serverTimestamp()
            // Recipients are all target members except the forwarder. Together with an empty
            // `deliveredTo` and a `readBy` holding only the sender, this matches what
            // `sendMessage` writes.
            data["recipientIds"] = targetMembers.filter { it != user }
            data["deliveredTo"] = emptyList<String>()
            data["readBy"] = listOf(user)
            data["isForwarded"] = true
            (data["poll"] as? Map<*, *>)?.let { poll ->
                val next = poll.entries.filter { it.key is String }.associate { it.key as String to it.value }.toMutableMap()
                // Every option map is copied with its `voterIds` reset to an empty list, so the
                // forwarded poll starts with no votes. Non-map option entries are dropped.
                val options = (poll["options"] as? List<*>)?.mapNotNull { option ->
                    (option as? Map<*, *>)?.entries?.filter { it.key is String }?.associate { it.key as String to it.value }?.toMutableMap()?.also { it["voterIds"] = emptyList<String>() }
                } ?: emptyList()
                next["options"] = options
                data["poll"] = next
            }
            (data["todoListNotification"] as? Map<*, *>)?.let { todo ->
                val title = todo["title"] as? String ?: "Aufgaben"
                // A to-do list is not copied as a structure. It becomes plain text: a header with
                // the list title, then one task title per line.
                val tasks = (todo["tasks"] as? List<*>)?.mapNotNull { (it as? Map<*, *>)?.get("title") as? String }.orEmpty()
                data["text"] = "Aufgaben (Kopie): $title\n${tasks.joinToString("\n")}"
                data.remove("todoListNotification")
            }
            (data["sharedLocation"] as? Map<*, *>)?.let { location ->
                val next = location.entries
                    .filter { it.key is String && it.key !in setOf("expiresAt", "userId", "groupId") }
                    .associate { it.key as String to it.value }
                    .toMutableMap()
                // The copied location keeps everything except its expiry, user and group keys, and
                // is forced into a one-time share.
                next["shareMode"] = "oneTime"
                data["sharedLocation"] = next
            }
            // `document()` gives each copy a new random id in the target group's messages
            // subcollection.
            val reference = targetGroup.collection("messages").document()
            batch.set(reference, data)
            // Only the last copy, which is the newest, updates the target group's last-message
            // fields. The chat list therefore shows the final forwarded message.
            if (index == originals.lastIndex) {
                val text = (data["text"] as? String).orEmpty()
                // The preview uses the text when there is any, otherwise a label for a poll,
                // event, photo or file. A to-do list has already been turned into text, so it
                // falls under the first case.
                val preview =
                    when {
                        text.isNotBlank() -> text
                        data["poll"] is Map<*, *> -> "📊 ${(data["poll"] as Map<*, *>)["question"] as? String ?: "Umfrage"}"
                        data["chatEvent"] is Map<*, *> -> "📅 ${(data["chatEvent"] as Map<*, *>)["title"] as? String ?: "Termin"}"
                        data["mediaUrls"] is List<*> -> "📷 Foto"
                        else -> "📎 Datei"
                    }
                // The group update goes into the same batch as the message writes. Messages and
                // preview are therefore committed together, or not at all.
                batch.update(
                    targetGroup,
                    mapOf(
                        "lastMessageAt" to timestamp,
                        "lastMessageId" to reference.id,
                        "lastMessageText" to preview,
                        "lastMessageSenderName" to senderName,
                        "lastMessageSenderId" to user,
                        "lastMessageReadBy" to listOf(user),
                    ),
                )
            }
        }
        // Nothing is written until this commit. A failed read or check earlier leaves the database
        // unchanged.
        batch.commit().await()
    }

    /**
     * Ändert bzw. löscht eine eigene Nachricht, transaktional: nur Mitglieder, nur der Absender
     * selbst, nie nach dem Löschen, Reaktionen ausgenommen (max. eine pro Mitglied, nochmal tippen
     * zurückzieht).
     */
    suspend fun changeMessage(
        groupId: String,
        messageId: String,
        text: String? = null,
        deleting: Boolean = false,
        reaction: String? = null
    ) {
        // `requireNotNull` throws `IllegalArgumentException` when no user is signed in, before the
        // transaction starts.
        val uid = requireNotNull(currentUserId())
        val groupRef = db.collection("groups").document(groupId)
        val messageRef = groupRef.collection("messages").document(messageId)
        // Firestore can run the transaction body more than once when the documents it read change
        // concurrently. That is why all decisions are taken inside it, from its own reads.
        db.runTransaction { transaction ->
            val groupSnapshot = transaction.get(groupRef)
            val memberIds = groupSnapshot.get("memberIds") as? List<*>
            if (memberIds == null || !memberIds.contains(uid)) {
                throw IllegalArgumentException("Du bist kein Mitglied dieses Chats.")
            }
            // Both reads happen before the first `transaction.update`, which Firestore
            // transactions require.
            val existing = transaction.get(messageRef)
            if (!existing.exists() || existing.getBoolean("isDeleted") == true) {
                throw IllegalArgumentException("Diese Nachricht wurde bereits gelöscht.")
            }
            // Collects the fields to change. All of them are written in a single update at the
            // end.
            val update = mutableMapOf<String, Any>()
            if (reaction != null) {
                // Only these six emoji are accepted. Any other reaction fails `require` with
                // `IllegalArgumentException`.
                val allowedEmoji = listOf("❤️", "👍", "🙏", "😂", "😮", "😢")
                require(allowedEmoji.contains(reaction))
                val current = (existing.get("reactions") as? Map<*, *>)
                    ?.mapNotNull { (k, v) -> if (k is String && v is String) k to v else null }
                    ?.toMap()
                    ?.toMutableMap()
                    ?: mutableMapOf()
                // Each user has at most one reaction, and choosing the same emoji again removes
                // it. Example: the map holds u1→👍; u1 sends 👍 and the entry is removed; u1 sends
                // ❤️ and it becomes u1→❤️.
                if (current[uid] == reaction) current.remove(uid) else current[uid] = reaction
                update["reactions"] = current
            } else {
                // Reactions are open to any member, but editing and deleting are open only to the
                // message's sender.
                if (existing.getString("senderId") != uid) {
                    throw IllegalArgumentException("Du kannst nur eigene Nachrichten ändern.")
                }
                // Deletion is soft: the message is kept with `isDeleted` and a server timestamp,
                // while its content fields are removed with `FieldValue.delete()`.
                if (deleting) {
                    update["isDeleted"] = true
                    update["deletedAt"] = FieldValue.serverTimestamp()
                    listOf(
                        "reactions", "text", "mediaUrls", "attachmentUrls",
                        "poll", "chatEvent", "todoListNotification", "sharedLocation",
                        "mentionedUserIds", "replyTo"
                    ).forEach { update[it] = FieldValue.delete() }
                } else {
                    // An edit needs non-null text. The trimmed text is both what is stored and
                    // what is checked for blankness.
                    val newTextTrimmed = requireNotNull(text).trim()
                    // Only plain text messages can be edited. A blank text, or a message that has
                    // a poll, event, to-do list or shared location, is rejected.
                    val isNormalText = newTextTrimmed.isNotBlank() &&
                        listOf("poll", "chatEvent", "todoListNotification", "sharedLocation")
                            .all { attribute -> existing.get(attribute) == null }
                    if (!isNormalText) {
                        throw IllegalArgumentException("Dieser Nachrichtentyp lässt sich nicht als Text bearbeiten.")
                    }
                    update["text"] = newTextTrimmed
                    update["editedAt"] = FieldValue.serverTimestamp()
                    // Erwähnungen aus dem neuen Text neu erkennen.
                    val memberNames = groupSnapshot.get("memberNames") as? Map<*, *>
                    // Mentions are detected again by looking for "@Name" for each member name in
                    // the group. Example: the text "Hi @Anna" with memberNames u7→Anna gives [u7].
                    // A group without names gives an empty list.
                    update["mentionedUserIds"] = memberNames?.mapNotNull { (memberUid, name) ->
                        if (name is String && newTextTrimmed.contains("@$name")) memberUid as? String else null
                    } ?: emptyList<String>()
                }
            }
            // All gathered changes are applied in one update of the message.
            transaction.update(messageRef, update)
            // Ist dies die letzte Nachricht der Gruppe, zeigt die Vorschau in der Chat-Liste keinen
            // veralteten Text mehr, und im Kanal (lastMessageText ist dort denormalisiert) ebenso.
            if (reaction == null && groupSnapshot.getString("lastMessageId") == messageId) {
                // The chat list shows "Nachricht gelöscht" after a delete, or the trimmed new text
                // after an edit. Reactions never touch the preview.
                val previewText = if (deleting) "Nachricht gelöscht" else (text?.trim() ?: "")
                transaction.update(groupRef, "lastMessageText", previewText)
                // A non-blank `channelId` links the group to a channel, whose copy of
                // `lastMessageText` is kept in step inside the same transaction.
                val channelId = groupSnapshot.getString("channelId")
                if (!channelId.isNullOrBlank()) {
                    transaction.update(
                        db.collection("channels").document(channelId),
                        "lastMessageText", previewText
                    )
                }
            }
            // The body's return value is not used by the caller. The function only needs the
            // transaction to commit or throw.
            true
        }.await()
    }

    // Sends one message in a single batch: optionally a calendar event, then the message document,
    // then the last-message fields on the group and its channel. Only the group read happens
    // outside the batch.
    suspend fun sendMessage(
        groupId: String, message: Message, eventToSave: CalendarEvent?
    ): Result<Unit> {
        return try {
            val batch = db.batch()

            // 1. Event
            if (eventToSave != null) {
                // The event is written both to the global `events` collection and under the
                // church's own `events` subcollection, with the same id in both places.
                val eventRef = db.collection("events").document(eventToSave.id)
                batch.set(eventRef, eventToSave)
                // The church path is built from the event's own `churchId`, not from the group.
                val churchRef = db.collection("churches").document(eventToSave.churchId)
                    .collection("events").document(eventToSave.id)
                batch.set(churchRef, eventToSave)
            }

            // 2. Nachricht
            val msgRef = db.collection("groups").document(groupId)
                .collection("messages").document()

            val groupRef = db.collection("groups").document(groupId)
            // The group is read to get its members and its `channelId`. If the group is missing,
            // `memberIds` is null and the message is sent with no recipients.
            val group = groupRef.get().await()

            // ✅ WICHTIG: deliveredTo, readBy, senderAvatarUrl und Mentions hinzufügen
            val messageData = mutableMapOf<String, Any?>(
                "senderId" to message.senderId,
                "senderName" to message.senderName,
                "text" to (message.text ?: ""),
                "mediaUrls" to (message.mediaUrls ?: emptyList<String>()),
                "attachmentUrls" to (message.attachmentUrls ?: emptyList<String>()),
                "createdAt" to message.createdAt,
                "sentAt" to FieldValue.serverTimestamp()
            )

            // ✅ KRITISCH: recipientIds berechnen (alle Gruppenmitglieder außer Sender)
            val memberIds = group.get("memberIds") as? List<*>
            // Only string ids are kept, and the sender is excluded. Example: members [s, a, b]
            // with sender s gives [a, b].
            val recipientIds = memberIds
                ?.filterIsInstance<String>()
                ?.filter { it != message.senderId }
                ?: emptyList()

            messageData["recipientIds"] = recipientIds

            // ✅ ZUSÄTZLICH: groupId
            messageData["groupId"] = groupId
            
            // ✅ WICHTIG: deliveredTo (leer für neue Nachricht) und readBy (Sender)
            messageData["deliveredTo"] = emptyList<String>()
            // The sender counts as having read their own message. Delivery starts empty, and
            // `markMessages` fills it later.
            messageData["readBy"] = listOf(message.senderId)
            messageData["mentionedUserIds"] = message.mentionedUserIds ?: emptyList<String>()

            // The reply preview is capped at 400 characters, keeping the embedded quote small.
            message.replyTo?.let { reply ->
                messageData["replyTo"] = mapOf(
                    "messageId" to reply.messageId,
                    "senderId" to reply.senderId,
                    "senderName" to reply.senderName,
                    "preview" to reply.preview.take(400)
                )
            }

            // ✅ Avatar-URL speichern
            message.senderAvatarUrl?.let { messageData["senderAvatarUrl"] = it }

            // Polls, events and to-do lists are stored as nested maps with the same keys that
            // `parsePoll`, `parseChatEvent` and `parseTodoListNotification` read back.
            message.poll?.let { poll ->
                messageData["poll"] = mapOf(
                    "question" to poll.question,
                    "allowMultipleAnswers" to poll.allowMultipleAnswers,
                    "hideVoters" to poll.hideVoters,
                    "endsAt" to poll.endsAt,
                    "options" to poll.options.map { opt ->
                        mapOf(
                            "id" to opt.id,
                            "text" to opt.text,
                            "voterIds" to opt.voterIds
                        )
                    }
                )
            }
            message.chatEvent?.let { chatEvent ->
                messageData["chatEvent"] = mapOf(
                    "title" to chatEvent.title,
                    "description" to chatEvent.description,
                    "startDate" to chatEvent.startDate,
                    "endDate" to chatEvent.endDate,
                    "location" to chatEvent.location,
                    "imageUrl" to chatEvent.imageUrl,
                    "isChatOnly" to chatEvent.isChatOnly,
                    "headerLabel" to chatEvent.headerLabel
                )
            }

            message.todoListNotification?.let { todoList ->
                messageData["todoListNotification"] = mapOf(
                    "title" to todoList.title,
                    "createdBy" to todoList.createdBy,
                    "createdByName" to todoList.createdByName,
                    "createdAt" to todoList.createdAt,
                    "todoCount" to todoList.todoCount,
                    "preview" to todoList.preview,
                    "deadline" to todoList.deadline,
                    "assignmentMode" to todoList.assignmentMode,
                    "todoIds" to todoList.todoIds,
                    "assignedTo" to todoList.assignedTo,
                    "assignedToName" to todoList.assignedToName,
                    "volunteerIds" to todoList.volunteerIds,
                    "completed" to todoList.completed,
                    "completedAt" to todoList.completedAt,
                    "tasks" to todoList.tasks?.map { task ->
                        mapOf(
                            "id" to task.id,
                            "title" to task.title,
                            "assignmentMode" to task.assignmentMode,
                            "assignedUserId" to task.assignedUserId,
                            "assignedUserName" to task.assignedUserName,
                            "volunteerUserIds" to task.volunteerUserIds,
                            "deadline" to task.deadline,
                            "isCompleted" to task.isCompleted
                        )
                    }
                )
            }

            // The message is written under the random id from `msgRef`. That same id is stored as
            // the group's `lastMessageId`.
            batch.set(msgRef, messageData)

            // Channel (wenn vorhanden) und Gruppe aktualisieren
            val channelId = group.getString("channelId")?.takeIf { it.isNotBlank() }

            // ✅ WICHTIG: lastMessageReadBy mit Sender initialisieren
            val lastMessageText = when {
                // The preview prefers a structured payload over text. Example: a poll asking
                // "Ort?" that also has text shows as "📊 Ort?"; a message with only photos shows "📷
                // Foto".
                message.poll != null -> "📊 ${message.poll.question}"
                message.chatEvent != null -> "📅 ${message.chatEvent.title}"
                message.todoListNotification != null -> "✅ ${message.todoListNotification.title}"
                !message.text.isNullOrBlank() -> message.text
                message.mediaUrls?.isNotEmpty() == true -> "📷 Foto"
                message.attachmentUrls?.isNotEmpty() == true -> "📎 Datei"
                message.chatEvent != null -> "📅 ${message.chatEvent.title}"
                message.todoListNotification != null -> "📋 ${message.todoListNotification.title}"
                else -> ""
            }

            // The same map updates both the group and its channel, so both show the same preview,
            // sender and read state.
            val updates = mapOf(
                "lastMessageAt" to message.createdAt,
                "lastMessageId" to msgRef.id,
                "lastMessageSenderName" to message.senderName,
                "lastMessageSenderId" to message.senderId,
                "lastMessageReadBy" to listOf(message.senderId), // Sender hat gelesen
                "lastMessageText" to lastMessageText
            )

            // The channel is only updated when the group has a non-blank `channelId`. A batch
            // update on a channel document that does not exist makes the whole commit fail.
            if (channelId != null) {
                val channelRef = db.collection("channels").document(channelId)
                batch.update(channelRef, updates)
            }
            // The group update uses the group path directly, and so is committed atomically with
            // the message.
            batch.update(db.collection("groups").document(groupId), updates)

            // A failure here, or in the group read, is returned as a failed `Result` and nothing
            // is written.
            batch.commit().await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Marks the messages of other senders as delivered (and read, if requested) for the signed-in user.
    suspend fun markMessages(
        groupId: String,
        userId: String,
        messages: List<Message>,
        read: Boolean
    ): Result<Unit> = runCatching {
        // Only the signed-in user may mark messages for themselves. Any other id fails the
        // `require` and returns a failed `Result`.
        require(userId == FirebaseAuth.getInstance().currentUser?.uid)
        // Skips the user's own messages, messages without an id, and messages already marked. In
        // read mode the check is on `readBy`, otherwise on `deliveredTo`.
        val eligible = messages.filter {
            it.senderId != userId && it.id != null &&
                userId !in ((if (read) it.readBy else it.deliveredTo) ?: emptyList())
        }
        // Batches of 400 stay below Firestore's 500-write batch limit. Each chunk commits on its
        // own, so a later failure does not undo earlier chunks.
        eligible.chunked(400).forEach { chunk ->
            val batch = db.batch()
            chunk.forEach { message ->
                val payload = mutableMapOf<String, Any>("deliveredTo" to FieldValue.arrayUnion(userId))
                // Reading also marks the message as delivered. `arrayUnion` does not add the user
                // twice, so repeated calls are harmless.
                if (read) payload["readBy"] = FieldValue.arrayUnion(userId)
                batch.update(
                    db.collection("groups").document(groupId).collection("messages")
                        .document(message.id!!),
                    payload
                )
            }
            batch.commit().await()
        }

        // The group's read state is only touched when messages were read, not when they were
        // merely delivered.
        if (read && eligible.isNotEmpty()) {
            val groupRef = db.collection("groups").document(groupId)
            // Mirrors the read state onto the group (and its channel) when the group's last message was read.
            db.runTransaction { transaction ->
                val group = transaction.get(groupRef)
                // Matches the group's last message by id. When the group has no `lastMessageId`,
                // it matches by `createdAt` equal to `lastMessageAt`.
                val lastMatch = eligible.firstOrNull {
                    it.id == group.getString("lastMessageId") ||
                        group.getString("lastMessageId") == null &&
                        it.createdAt == group.getTimestamp("lastMessageAt")
                }
                // Both reads happen before the writes. The channel's `lastMessageReadBy` gets the
                // same `arrayUnion` as the group's.
                if (lastMatch != null) {
                    transaction.update(groupRef, "lastMessageReadBy", FieldValue.arrayUnion(userId))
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
    suspend fun updateGroup(groupId: String, updates: Map<String, Any?>): Result<Unit> = try {
        // The group is read first only to learn whether it is linked to a channel.
        val groupRef = db.collection("groups").document(groupId)
        val current = groupRef.get().await()

        val batch = db.batch()
        batch.update(groupRef, updates)

        // Only these keys are copied to the channel document. Every other update stays on the
        // group alone.
        current.getString("channelId")?.let { channelId ->
            val allowed = listOf("name", "description", "filesEnabled", "fileReaderIds", "fileWriterIds", "writerIds")
            // If none of the allowed keys are in the update, the channel is left untouched and the
            // batch holds just the group update.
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

    // ── Member management ────────────────────────────────────────────────
    suspend fun updateMemberRole(groupId: String, userId: String, isAdmin: Boolean): Result<Unit> = try {
        // `arrayUnion` and `arrayRemove` are idempotent, so granting admin twice or removing a
        // non-admin leaves `adminIds` as it was.
        val groupRef = db.collection("groups").document(groupId)
        if (isAdmin) {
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
                // Builds to-dos straight from the snapshots, newest first. Missing values get
                // defaults: "volunteer" mode, not completed, and `Timestamp.now()` for the
                // creation time.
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

    // `add` creates the to-do with a new random id, which is returned on success. The `groupId` is
    // stored inside the document as well.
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
        Result.success(ref.id)
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ── Shared files ─────────────────────────────────────────────────────
    fun listenToFiles(groupId: String, parentId: String?, callback: (List<SharedFileItem>) -> Unit): ListenerRegistration =
        db.collection("groups").document(groupId).collection("sharedFiles")
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                // The whole collection is listened to and filtered on the client; null and "" both
                // mean the root folder. Folders sort first, because false sorts before true, then
                // names case-insensitively.
                callback(
                    (snapshot?.documents?.mapNotNull { doc ->
                        doc.toObject(SharedFileItem::class.java)?.copy(id = doc.id)
                    } ?: emptyList())
                        .filter { (it.parentId ?: "") == (parentId ?: "") }
                        .sortedWith(compareBy<SharedFileItem> { it.type != "folder" }.thenBy { it.name.lowercase() })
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
        db.runTransaction { tx ->
            val messagesRef = db.collection("groups").document(groupId).collection("messages")
            // Only the message is read, before the single update, so the transaction repeats if
            // another vote lands on it at the same time.
            val messageDoc = tx.get(messagesRef.document(messageId))
            // Votes are kept twice, in the top-level `votes` map and in `currentPoll.votes`. Both
            // are toggled independently from their own current lists.
            val currentVotes      = messageDoc.get("votes") as? Map<String, List<String>> ?: emptyMap()
            val currentPoll       = messageDoc.get("currentPoll") as? Map<String, Any?> ?: emptyMap()
            val currentPollVotes  = currentPoll["votes"] as? Map<String, List<String>> ?: emptyMap()
            val currentVoterIds   = currentVotes[optionId] ?: emptyList()
            val currentPollVoters = currentPollVotes[optionId] ?: emptyList()
            // Toggles membership for this option only. Example: [u1, u2] with user u2 becomes
            // [u1]; [u1] with u2 becomes [u1, u2]. Other options keep their voters, so a user can
            // hold votes on several options.
            val updatedVoterIds   = if (userId in currentVoterIds)
                currentVoterIds.filterNot { it == userId }
            else
                currentVoterIds + userId
            val updatedPollVoters = if (userId in currentPollVoters)
                currentPollVoters.filterNot { it == userId }
            else
                currentPollVoters + userId
            // `+` replaces only the chosen option's entry and keeps every other option as stored.
            val updatedVotes   = currentVotes + (optionId to updatedVoterIds)
            val updatedPollVotes = currentPollVotes + (optionId to updatedPollVoters)
            // The dotted key `currentPoll.votes` replaces only that nested field, leaving the rest
            // of `currentPoll` as it is.
            tx.update(messagesRef.document(messageId), mapOf(
                "votes" to updatedVotes,
                "currentPoll.votes" to updatedPollVotes
            ))
        }.await()
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Schaltet die Stimme des aktuellen Nutzers für eine Umfrageoption in einer Transaktion um.
     */
    suspend fun voteInChatPoll(groupId: String, messageId: String, optionId: String): Result<Unit> {
        // Without a signed-in user this returns a failure before touching Firestore.
        val userId = currentUserId() ?: return Result.failure(Exception("Nicht eingeloggt"))
        return try {
            val messageRef = db.collection("groups").document(groupId)
                .collection("messages").document(messageId)

            // Reads the message inside the transaction, so the vote is applied to the latest
            // options even when several users vote at once.
            db.runTransaction<Unit> { transaction ->
                val snapshot = transaction.get(messageRef)
                // A message without a poll ends the transaction without writing, and the call
                // still succeeds.
                val pollData = snapshot.get("poll") as? Map<*, *> ?: return@runTransaction

                // Abgelaufene Umfragen nehmen keine Stimmen mehr an.
                val expiresAt = pollData["endsAt"] as? Timestamp
                // A poll whose `endsAt` is now or in the past rejects the vote. A poll without
                // `endsAt` never expires.
                if (expiresAt != null && expiresAt <= Timestamp.now()) {
                    throw IllegalArgumentException("Diese Umfrage ist beendet.")
                }

                val options = pollData["options"] as? List<*>
                    ?: return@runTransaction
                val allowMultiple = pollData["allowMultipleAnswers"] as? Boolean ?: false

                // Rebuilds every option map and replaces only its `voterIds`, keeping the option's
                // id, text and any other keys.
                val updatedOptions = options.map { optionRaw ->
                    val option = optionRaw as Map<*, *>
                    val currentOptionId = option["id"] as? String ?: ""
                    val voterIds = (option["voterIds"] as? List<*>) ?: emptyList<Any?>()

                    // On the chosen option the user's vote is toggled. On other options the user
                    // is removed unless multiple answers are allowed. Example with a single
                    // answer: A [u], B [], vote for B gives A [], B [u]; voting for B again gives
                    // B [].
                    val newVoterIds = when {
                        currentOptionId == optionId -> {
                            if (voterIds.contains(userId)) voterIds - userId else voterIds + userId
                        }
                        // With multiple answers allowed, the other options keep their voters
                        // unchanged.
                        allowMultiple -> voterIds
                        else -> voterIds - userId
                    }

                    option.toMutableMap().apply {
                        this["voterIds"] = newVoterIds
                    }
                }

                // The whole `poll.options` array is replaced. Firestore cannot update a single
                // element inside an array.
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
        // With no members the callback gets an empty list at once. The registration returned does
        // nothing, since no Firestore listener exists.
        if (memberIds.isEmpty()) {
            callback(emptyList())
            return object : ListenerRegistration {
                override fun remove() = Unit
            }
        }

        // A `whereIn` query takes a limited number of values, so ids are deduplicated and split
        // into groups of at most 10. Example: 23 ids become 3 queries of 10, 10 and 3.
        val chunks = memberIds.distinct().chunked(10)
        // Aktueller Stand pro Chunk-Listener, zusammengeführt und sortiert an den Callback geliefert.
        val latestPerChunk = mutableMapOf<Int, List<UserProfile>>()
        // One listener runs per chunk. Each result is stored under the chunk's index, so the
        // latest lists from the other chunks are kept when one chunk updates.
        val registrations = chunks.mapIndexed { index, chunkIds ->
            db.collection("profiles")
                .whereIn(FieldPath.documentId(), chunkIds)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) return@addSnapshotListener
                    // A newer snapshot for a chunk replaces that chunk's previous profiles. The
                    // profile image is taken from `avatarUrl` first, then from `profileImageUrl`.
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
                    // The callback gets all chunks merged and sorted by lowercase full name.
                    // Before every chunk has answered, the list holds only the chunks received so
                    // far.
                    callback(
                        latestPerChunk.values.flatten().sortedBy { it.fullName.lowercase() },
                    )
                }
        }
        // Removing this combined registration removes every chunk listener.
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
        // A null `parentId` is stored as "", which `listenToFiles` treats as the root. Without a
        // signed-in user, `uploadedBy` is empty.
        val folder = SharedFileItem(
            name = name,
            type = "folder",
            parentId = parentId.orEmpty(),
            uploadedBy = user?.uid ?: "",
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
        // Moving a folder into itself is rejected before any read.
        if (item.id == destination) {
            throw IllegalArgumentException("Ein Ordner kann nicht in sich selbst verschoben werden.")
        }
        val filesReference = db.collection("groups")
            .document(groupId)
            .collection("sharedFiles")
        // Walks from the destination up through the `parentId` links to the root, checking that
        // the moved item is not an ancestor of the destination.
        var currentFolderId = destination
        val visitedFolders = mutableSetOf<String>()
        // Null or "" as the destination means the root, so the loop does not run and the item
        // moves to the top level.
        while (!currentFolderId.isNullOrEmpty()) {
            // Stops when the walk reaches the moved item, and also on a repeated folder, which
            // would otherwise loop forever. Example: moving A into C, where C's parent is B and
            // B's parent is A, fails when the walk reaches A.
            if (!visitedFolders.add(currentFolderId) || currentFolderId == item.id) {
                throw IllegalArgumentException("Der Zielordner liegt innerhalb dieses Ordners.")
            }
            val folder = filesReference.document(currentFolderId).get().await()
            if (!folder.exists() || folder.getString("type") != "folder") {
                throw IllegalArgumentException("Der Zielordner existiert nicht.")
            }
            // Goes one level up. A folder without `parentId` ends the walk.
            currentFolderId = folder.getString("parentId")
        }
        // Only `parentId` changes. A folder's children keep pointing at the folder, so they move
        // along with it.
        filesReference.document(requireNotNull(item.id))
            .update("parentId", destination.orEmpty())
            .await()
    }

    // ── Files ─────────────────────────────────────────────────────────────────

    suspend fun copyFile(item: SharedFileItem, targetGroupId: String, parentId: String?, uid: String): Result<Unit> = runCatching {
        // The copy gets a new document id, so the source id is cleared.
        db.collection("groups").document(targetGroupId).collection("sharedFiles").add(
            item.copy(id = null, parentId = parentId.orEmpty(), uploadedBy = uid, uploadedAt = Timestamp.now())
        ).await()
        // `runCatching` returns a `Result<Unit>`; the explicit `Unit` discards the document
        // reference returned by `add`.
        Unit
    }

    // ── Leave ─────────────────────────────────────────────────────────────────

    suspend fun leaveGroup(group: ChatGroup, uid: String): Result<Unit> = runCatching {
        // One batch removes the user from the group, from its channel, and removes the channel
        // from their profile, so these steps succeed or fail together.
        val batch = db.batch()
        batch.update(
            db.collection("groups").document(requireNotNull(group.id)),
            mapOf(
                "memberIds" to com.google.firebase.firestore.FieldValue.arrayRemove(uid),
                "adminIds" to com.google.firebase.firestore.FieldValue.arrayRemove(uid)
            )
        )
        // The channel steps use the `channelId` held by the passed `ChatGroup`, not a fresh read
        // of the group document.
        group.channelId?.let { channelId ->
            val channelUpdate = mapOf(
                "memberIds" to com.google.firebase.firestore.FieldValue.arrayRemove(uid),
                "writerIds" to com.google.firebase.firestore.FieldValue.arrayRemove(uid)
            )
            batch.update(db.collection("channels").document(channelId), channelUpdate)
            // Removes the channel from the profile's `joinedChannelIds`, so the user no longer
            // counts as joined.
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
        // Admin rights come from a fresh read of the group, while the channel link comes from the
        // `ChatGroup` passed in.
        val snapshot = groupRef.get().await()
        val adminIds = snapshot.get("adminIds") as? List<*>
        // A non-admin fails here with `IllegalArgumentException`, before anything is deleted.
        require(adminIds?.contains(uid) == true) { "Nur Admins dürfen löschen." }
        val batch = db.batch()
        val channelId = group.channelId
        // A group without a channel is deleted on its own. With a channel, the channel and every
        // group linked to it are deleted in the same batch.
        if (channelId == null) {
            batch.delete(groupRef)
        } else {
            // Deleting the channel removes every group linked to it, this one included.
            batch.delete(db.collection("channels").document(channelId))
            // The query for linked groups runs before the commit. A group linked after the query
            // is not included in the deletion.
            db.collection("groups")
                .whereEqualTo("channelId", channelId)
                .get().await().documents
                .forEach { batch.delete(it.reference) }
        }
        batch.commit().await()
        Unit
    }

    // MARK: - Gruppen-Verwaltung

    suspend fun deleteFileItem(groupId: String, itemId: String): Result<Unit> {
        return try {
            val collection = db.collection("groups")
                .document(groupId)
                .collection("sharedFiles")

            // The item is read to learn its type. A missing document has no type and is deleted
            // without the folder check.
            val doc = collection.document(itemId).get().await()

            // A folder may only be deleted once it has no children left.
            val type = doc.getString("type")
            if (type == "folder") {
                // `limit(1)` is enough, since a single child proves the folder is not empty.
                val children = collection
                    .whereEqualTo("parentId", itemId)
                    .limit(1)
                    .get()
                    .await()

                if (!children.isEmpty) {
                    throw IllegalArgumentException("Bitte leere den Ordner zuerst.")
                }
            }

            // Plain files, and folders without children, are deleted directly.
            collection.document(itemId).delete().await()

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun renameFileItem(groupId: String, itemId: String, newName: String): Result<Unit> {
        return try {
            // Renaming changes only the `name` field; the new name is stored exactly as given,
            // with no trimming or check.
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
                    return@addSnapshotListener
                }

                // Excludes the viewing user from the list, then sorts by full name. The sort is
                // case-sensitive, unlike in `listenToGroupMembers`.
                val members = snapshot?.documents?.filter { doc ->
                    doc.id != userId
                }?.map { doc ->
                    val fullName = doc.getString("fullName") ?: ""
                    val username = doc.getString("username") ?: ""
                    val churchId = doc.getString("churchId")
                    // The avatar is read from `avatarUrl` first, falling back to
                    // `profileImageUrl`.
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

    suspend fun reviewChannelRequest(
        requestId: String,
        reviewerId: String,
        accept: Boolean
    ): Result<Unit> = runCatching {
        val reqRef = db.collection("channelJoinRequests").document(requestId)
        // The request is read outside the transaction only to find its channel. It is read again
        // inside, where its status is checked.
        val reqSnap = reqRef.get().await()
        val channelId = requireNotNull(reqSnap.getString("channelId"))
        val channelRef = db.collection("channels").document(channelId)
        // Client transactions cannot run queries, so the linked group is found beforehand. Only
        // the first matching group is used.
        val groupsSnap = db.collection("groups")
            .whereEqualTo("channelId", channelId)
            .get().await()
        val groupRef = groupsSnap.documents.firstOrNull()?.reference
        // All three reads come before any write, as Firestore transactions require.
        db.runTransaction { tx ->
            val request = tx.get(reqRef)
            val channel = tx.get(channelRef)
            val group = groupRef?.let { tx.get(it) }
            // Only a pending request can be reviewed. A request that was already accepted or
            // rejected fails here, and this check is repeated if the transaction retries.
            require(request.getString("status") == "pending") { "Diese Anfrage wurde bereits bearbeitet." }
            // The channel creator or an admin of the linked group may review the request.
            val canReview =
                channel.getString("createdBy") == reviewerId ||
                    (group?.get("adminIds") as? List<*>)?.contains(reviewerId) == true
            require(canReview) { "Keine Berechtigung zum Bearbeiten dieser Anfrage." }
            // The requester id comes from the request read inside the transaction.
            val userId = requireNotNull(request.getString("userId"))
            // Accepting adds the user to the channel and its group, and adds the channel to their
            // profile. Rejecting only changes the request's status.
            if (accept) {
                tx.update(channelRef, "memberIds", FieldValue.arrayUnion(userId))
                tx.update(
                    db.collection("profiles").document(userId),
                    "joinedChannelIds",
                    FieldValue.arrayUnion(channelId)
                )
                groupRef?.let { tx.update(it, "memberIds", FieldValue.arrayUnion(userId)) }
            }
            // The decision, the reviewer and the client-side review time are stored on the request
            // in every case.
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
        // Sorting makes the id independent of who starts the chat. Example: the users "u2" and
        // "u1" both give "direct_u1_u2".
        val sorted = listOf(userId, targetId).sorted()
        val dmId = "direct_${sorted[0]}_${sorted[1]}"
        val dmRef = db.collection("groups").document(dmId)

        // The viewer's full name is read from their profile, and the target's is taken from the
        // passed `UserProfile`, to fill `memberNames`.
        val currentSnap = db.collection("profiles").document(userId).get().await()
        val currentName = currentSnap.getString("fullName") ?: ""
        val memberNames = mapOf(userId to currentName, targetId to target.fullName)

        // Inside the transaction an existing DM only gets its `memberNames` refreshed, while a new
        // one is created as a direct group with both users as members.
        db.runTransaction { tx -> createDirectChatTransaction(dmRef, memberNames, this, target, sorted, userId, tx) }.await()
        dmRef.id
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    // Updates the member names of an existing direct chat, or creates the chat with them.
    private fun createDirectChatTransaction(
        chatRef: DocumentReference, memberNames: Map<String, String>, service: ChatDatabaseService,
        other: UserProfile, members: List<String>, adminId: String,
        tx: Transaction
    ): Transaction = if (tx.get(chatRef).exists()) tx.update(chatRef, "memberNames", memberNames)
        else tx.set(chatRef, service.groupData(other.churchId ?: "", other.fullName, "", members, adminId, isDirect = true) + ("memberNames" to memberNames))

    // Builds the initial fields of a group document. Members are deduplicated, and direct chats
    // get no admins. Passing a `channelId` marks the group as a channel that is read-only for
    // members. `lastMessageReadBy` starts with all members, so a new group shows no unread
    // messages.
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
        // A blank name or church id fails `require` before anything is written.
        require(name.isNotBlank() && churchId.isNotBlank())
        val ref = db.collection("groups").document()
        // The owner is added to the members, and `groupData` removes a duplicate if the owner was
        // already listed. The owner becomes the only admin, and name and description are trimmed.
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
        // The channel is created through `PrivateAccess.channel` with a JSON payload, not by
        // writing Firestore directly.
        val payload = JSONObject()
            .put("name", name).put("description", description).put("joinMode", joinMode)
        // The result's "channelId" is the new channel's id. `getString` throws if the key is
        // missing, which makes the `Result` fail.
        val channelId = PrivateAccess.channel("create", payload).getString("channelId")
        // The logo is written separately after creation. If this write fails, the `Result` fails
        // even though the channel already exists.
        if (imageUrl != null) db.collection("channels").document(channelId).update("logoUrl", imageUrl).await()
        channelId
    }

    // ── Channel-Chat holen ────────────────────────────────────────────────────

    suspend fun channelGroup(channelId: String): Result<String> = runCatching {
        // Returns the id of the first group linked to the channel. With no linked group, `error`
        // throws and the `Result` fails with that message.
        db.collection("groups")
            .whereEqualTo("channelId", channelId)
            .get().await()
            .documents.firstOrNull()?.id
            ?: error("Der Kanal-Chat ist noch nicht vorhanden.")
    }

    // ---- Channels ----

    suspend fun joinChannel(channelId: String, userId: String, inviteCode: String): Result<Unit> {
        return runCatching {
            // Joining goes through `PrivateAccess.channel` with the channel id and invite code.
            // Its return value is not used.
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
            val profileDoc = db.collection("profiles").document(userId).get().await()

            // Collect approver IDs: channel creator + admins of every group in this channel
            val groupDocs = db.collection("groups")
                .whereEqualTo("channelId", channel.id)
                .get().await()
            // Every admin of every group linked to the channel can approve. A group with no
            // `adminIds` adds none.
            val groupAdminIds = groupDocs.documents.flatMap { doc ->
                (doc.get("adminIds") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
            }
            // The channel creator comes first; `distinct` removes them again if they are also a
            // group admin.
            val approverIds = (listOf(channel.createdBy) + groupAdminIds).distinct()

            // The request id combines channel and user, so each user has at most one request
            // document per channel.
            val requestRef = db.collection("channelJoinRequests")
                .document("${channel.id}_$userId")

            db.runTransaction { tx ->
                val existing = tx.get(requestRef)
                // A pending request blocks a new one. An accepted or rejected request is
                // overwritten by the `set` below, so the user can ask again.
                if (existing.getString("status") == "pending") {
                    throw IllegalArgumentException("Deine Anfrage wurde bereits gesendet.")
                }
                // `set` replaces the whole document, clearing earlier review fields and resetting
                // the status to pending.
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
}

/**
 * Sort key for forwarding: `sentAt` in milliseconds, else `createdAt`, else `Long.MAX_VALUE`, so
 * messages without any time sort last.
 */
private fun DocumentSnapshot.forwardSortTime(): Comparable<*> =
    ((getTimestamp("sentAt") ?: getTimestamp("createdAt"))?.toDate()?.time ?: Long.MAX_VALUE)

/**
 * Tie-breaker for equal times: the document id, which gives a stable order between messages with
 * the same timestamp.
 */
private fun DocumentSnapshot.forwardSortId(): Comparable<*> =
    id
