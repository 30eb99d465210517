/*
 * Keeps the state of a church app's chat screens (groups, contacts, members, messages, tasks and
 * shared files) as StateFlows that Firestore snapshot listeners fill through ChatDatabaseService.
 * Each listen method removes its earlier registration before adding a new one, and every
 * registration is removed when the model is cleared. Writes run in viewModelScope, mostly through
 * create, working or fileAction, which turn thrown exceptions and failed Results into the error
 * flow. Messages pass from the raw loadedMessages list through showVisibleMessages, which drops
 * the ids this user has hidden. listenToMessages and listenToTodos both set currentGroupId, so the
 * most recent call decides which group it names.
 */
package com.garvetor.android.ui.screens.chat

import android.net.Uri
import com.google.firebase.Timestamp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.garvetor.android.data.model.CalendarEvent
import com.garvetor.android.data.model.ChatEventPayload
import com.garvetor.android.data.model.ChatGroup
import com.garvetor.android.data.model.Message
import com.garvetor.android.data.model.MessageReply
import com.garvetor.android.data.model.ChatPoll
import com.garvetor.android.data.model.PollOption
import com.garvetor.android.data.model.SharedFileItem
import com.garvetor.android.data.model.TodoItem
import com.garvetor.android.data.model.TodoListSettings
import com.garvetor.android.data.model.UserProfile
import com.garvetor.android.data.service.ChatDatabaseService
import com.garvetor.android.data.service.HiddenChatMessagesStore
import com.garvetor.android.data.service.PrivateAccess
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ChatViewModel : ViewModel() {
    internal val dbService = ChatDatabaseService.getInstance()

    /**
     * Holds the last failure message; null means there is none. clearError resets it, and working
     * resets it before each run.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Set true for the length of each create or working run and false again in its finally block.
     */
    private val _isWorking = MutableStateFlow(false)
    val isWorking: StateFlow<Boolean> = _isWorking.asStateFlow()

    // Gruppen, Direktchats und Kanal-Chats des Benutzers
    internal val _groups = MutableStateFlow<List<ChatGroup>>(emptyList())
    val groups: StateFlow<List<ChatGroup>> = _groups.asStateFlow()

    internal val _groupMembers = MutableStateFlow<List<UserProfile>>(emptyList())
    val groupMembers: StateFlow<List<UserProfile>> = _groupMembers.asStateFlow()

    // Mitglieder der Gemeinde ohne den Benutzer selbst
    internal val _contacts = MutableStateFlow<List<UserProfile>>(emptyList())
    val contacts: StateFlow<List<UserProfile>> = _contacts.asStateFlow()

    /**
     * Filled by the shared-files listener; openFolder empties it before it starts listening to the
     * next folder.
     */
    internal val _files = MutableStateFlow<List<SharedFileItem>>(emptyList())

    // The chat's messages as delivered; messages leaves out the ones hidden for this user.
    internal var loadedMessages: List<Message> = emptyList()
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    /**
     * Each openFolder call raises this by one and keeps its own value; opening folder A and then
     * folder B gives A 1 and B 2, leaving the counter at 2.
     */
    internal var filesGeneration = 0
    internal var filesListener: ListenerRegistration? = null
    internal var membersListener: ListenerRegistration? = null
    internal var contactsListener: ListenerRegistration? = null
    private var groupsListener: ListenerRegistration? = null
    /**
     * Group whose listeners this model last started, set by listenToMessages and listenToTodos.
     */
    internal var currentGroupId: String? = null
    /**
     * Ids that HiddenChatMessagesStore holds for this user and group, plus those hidden in this
     * session.
     */
    internal var hiddenMessageIds: Set<String> = emptySet()
    /**
     * Ids newly hidden in this session that are not yet recorded; listenToMessages resets this to
     * empty when it opens a chat.
     */
    internal var pendingHiddenMessageIds: Set<String> = emptySet()

    companion object {
        // Shared by every screen, so a file copied in one group can be pasted into another.
        val copiedFile = MutableStateFlow<SharedFileItem?>(null)
        // Group the copied file came from; pasteFile passes it as the source, or an empty string
        // if it is null.
        internal var copiedFileGroupId: String? = null
    }

    /**
     * Rebuilds the visible list from loadedMessages: with loaded [a, b, c], hidden {b} and pending
     * {c}, messages becomes [a].
     */
    internal fun showVisibleMessages() {
        _messages.value = loadedMessages.filterNot { it.id in hiddenMessageIds || it.id in pendingHiddenMessageIds }
    }

    fun clearError() {
        _error.value = null
    }

    /**
     * Removing the old registration first means only one groups listener is active at a time.
     */
    fun listenToGroups(uid: String) {
        groupsListener?.remove()
        groupsListener = dbService.listenToGroups(uid) { _groups.value = it }
    }

    /**
     * Does nothing when no user is signed in.
     */
    fun loadContacts() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        viewModelScope.launch { loadContactsFor(uid) }
    }

    /**
     * The ChatGroup built for the picture upload lists memberIds plus the creator as members and
     * the creator as its only admin, and it is built only after the group is written successfully.
     */
    fun createGroup(name: String, description: String, memberIds: List<String>, image: Uri?, onCreated: (String) -> Unit) =
        create(onCreated) { uid, churchId ->
            dbService.createGroup(churchId, name, description, memberIds, uid).onSuccess { groupId ->
                // The picture's path names the group, so it is stored once the group exists.
                if (image != null) uploadGroupImage(ChatGroup(groupId, churchId, name, memberIds + uid, false, 0, adminIds = listOf(uid)), image)
            }
        }

    /**
     * The logo is uploaded under a random name before the channel is written, so a failed upload
     * throws into create's catch and no channel is written; without an image, imageUrl stays null.
     */
    fun createChannel(name: String, description: String, joinMode: String, image: Uri?, onCreated: (String) -> Unit) =
        create(onCreated) { uid, churchId ->
            val imageUrl = image?.let {
                val reference = FirebaseStorage.getInstance().reference.child("channel_logos/${UUID.randomUUID()}.jpg")
                reference.putFile(it).await()
                PrivateAccess.seal(reference)
            }
            dbService.createChannel(churchId, name, description, joinMode, uid, imageUrl)
        }

    // isWorking disables the create buttons meanwhile; a failure becomes the error.
    private fun create(onCreated: (String) -> Unit, write: suspend (uid: String, churchId: String) -> Result<String>) {
        // Without a signed-in user nothing runs and onCreated is never called.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        viewModelScope.launch {
            _isWorking.value = true
            try {
                // The church comes from the user's profile; a missing churchId field becomes an
                // empty string, which is passed on unchanged.
                val churchId = FirebaseFirestore.getInstance().collection("profiles").document(uid)
                    .get().await().getString("churchId").orEmpty()
                // A failed Result and a thrown exception both end up in _error; onCreated receives
                // the new id only on success.
                write(uid, churchId).onSuccess(onCreated).onFailure { _error.value = it.message }
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isWorking.value = false
            }
        }
    }

    /**
     * These four listeners are removed here; the task and message listeners are removed by the
     * closeables added in the init blocks.
     */
    override fun onCleared() {
        super.onCleared()
        groupsListener?.remove()
        membersListener?.remove()
        contactsListener?.remove()
        filesListener?.remove()
    }

    // ---- Aufgaben der Gruppe (TodoScreen, TodoTabContent, TodoNotificationCard) ----

    private val _todos = MutableStateFlow<List<TodoItem>>(emptyList())
    val todos: StateFlow<List<TodoItem>> = _todos.asStateFlow()

    private val _todoSettings = MutableStateFlow(TodoListSettings())
    val todoSettings: StateFlow<TodoListSettings> = _todoSettings.asStateFlow()

    private val _isCurrentUserAdmin = MutableStateFlow(false)
    val isCurrentUserAdmin: StateFlow<Boolean> = _isCurrentUserAdmin.asStateFlow()

    private var todosListener: ListenerRegistration? = null
    private var todoGroupListener: ListenerRegistration? = null

    /**
     * The closeable reads the fields when the model is cleared, so it removes whichever
     * registrations are current at that moment.
     */
    init {
        addCloseable { todosListener?.remove(); todoGroupListener?.remove() }
    }

    // The group document keeps the task settings (todoSettings) and the admins. The task screens
    // also show the group and its members, which the chat may not have loaded into this model.
    fun listenToTodos(groupId: String) {
        // The user id is needed to tell whether this user is among the group's admins.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        todosListener?.remove()
        todosListener = dbService.listenToTodos(groupId) { _todos.value = it }
        todoGroupListener?.remove()
        todoGroupListener = FirebaseFirestore.getInstance().collection("groups").document(groupId)
            .addSnapshotListener { snapshot, _ ->
                val settings = snapshot?.get("todoSettings") as? Map<*, *>
                _todoSettings.value = TodoListSettings(
                    defaultAssignmentMode = settings?.get("defaultAssignmentMode") as? String ?: "volunteer",
                    allowMembersToCreate = settings?.get("allowMembersToCreate") as? Boolean ?: true
                )
                // Comparing with true makes a missing or wrongly typed adminIds field count as not
                // admin.
                _isCurrentUserAdmin.value = (snapshot?.get("adminIds") as? List<*>)?.contains(uid) == true
            }
        // Starts the groups listener only when this group is not in the loaded list yet;
        // listenToGroups replaces any earlier groups listener.
        if (_groups.value.none { it.id == groupId }) listenToGroups(uid)
        currentGroupId = groupId
        viewModelScope.launch { listenToGroupMembers(groupId) }
    }

    fun addTodo(groupId: String, title: String, assigned: UserProfile?, deadline: Timestamp?, onDone: () -> Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // Checks the last values the group listener delivered; before the first snapshot the
        // defaults allow every member to create tasks.
        if (!_todoSettings.value.allowMembersToCreate && !_isCurrentUserAdmin.value) {
            _error.value = "In dieser Gruppe legen nur Admins Aufgaben an."
            return
        }
        // createdByName is empty when the members are not loaded yet. The mode is "direct" when
        // someone is assigned and "volunteer" otherwise, whatever defaultAssignmentMode says.
        val todo = TodoItem(
            title = title,
            createdBy = uid,
            createdByName = _groupMembers.value.firstOrNull { it.id == uid }?.fullName.orEmpty(),
            assignmentMode = if (assigned == null) "volunteer" else "direct",
            assignedUserId = assigned?.id,
            assignedUserName = assigned?.fullName,
            deadline = deadline
        )
        viewModelScope.launch {
            dbService.addTodo(groupId, todo).onSuccess { onDone() }.onFailure { _error.value = it.message }
        }
    }

    /**
     * Same as addTodo, without a completion callback.
     */
    fun addTodoItem(groupId: String, title: String, responsibleUser: UserProfile?, deadline: Timestamp?) =
        addTodo(groupId, title, responsibleUser, deadline) {}

    fun toggleTodo(groupId: String, todo: TodoItem) {
        // The user id is passed on to dbService.toggleTodo together with the task.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        viewModelScope.launch { dbService.toggleTodo(groupId, todo, uid).onFailure { _error.value = it.message } }
    }

    // Only marks open tasks; a done one stays done.
    fun markTodoAsDone(groupId: String, todoId: String?) {
        // Looks the task up in the tasks loaded so far, so a null id or a task not yet delivered
        // changes nothing.
        _todos.value.firstOrNull { it.id == todoId && !it.isCompleted }?.let { toggleTodo(groupId, it) }
    }

    fun volunteerTodo(groupId: String, todo: TodoItem) {
        viewModelScope.launch { volunteerTodo(todo, groupId) }
    }

    /**
     * Same call under another name.
     */
    fun volunteerForTodo(groupId: String, todo: TodoItem) = volunteerTodo(groupId, todo)

    fun updateTodoAssignment(groupId: String, todo: TodoItem, assigned: UserProfile?, onDone: () -> Unit) {
        viewModelScope.launch { updateTodoAssignment(todo, groupId, assigned, onDone) }
    }

    // TodoListSettings have no collection of their own: they stay in the group document.
    fun updateTodoSettings(groupId: String, settings: TodoListSettings) {
        viewModelScope.launch {
            try {
                FirebaseFirestore.getInstance().collection("groups").document(groupId).update(
                    "todoSettings",
                    mapOf("defaultAssignmentMode" to settings.defaultAssignmentMode, "allowMembersToCreate" to settings.allowMembersToCreate)
                ).await()
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    // ---- Chat (ChatScreen und Chat-Tab) ----

    private var messagesListener: ListenerRegistration? = null

    init {
        // Removes whichever messages listener is current when the model is cleared.
        addCloseable { messagesListener?.remove() }
    }

    // The messages hidden on this device stay out; the others' messages are confirmed as delivered.
    fun listenToMessages(groupId: String) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        currentGroupId = groupId
        // The stored hidden ids are loaded before the listener starts, so even the first delivery
        // is filtered.
        hiddenMessageIds = HiddenChatMessagesStore.load(uid, groupId)
        pendingHiddenMessageIds = emptySet()
        if (_groups.value.none { it.id == groupId }) listenToGroups(uid)
        viewModelScope.launch { listenToGroupMembers(groupId) }
        messagesListener?.remove()
        // Replacing the listener keeps only one chat's messages flowing into loadedMessages.
        messagesListener = dbService.listenToMessages(groupId) { messages ->
            loadedMessages = messages
            showVisibleMessages()
            // Each delivery launches a new marking run over the full list just received.
            viewModelScope.launch { markMessagesFromListener(groupId, uid, messages) }
        }
    }

    // Called while the chat is on screen.
    fun markMessagesRead(groupId: String) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // Only messages on screen count, so hidden messages are left out, and so are local writes
        // the server has not yet confirmed (pendingWrites). They are passed to markMessages with
        // true.
        val shown = _messages.value.filterNot { it.pendingWrites }
        viewModelScope.launch { dbService.markMessages(groupId, uid, shown, true).onFailure { _error.value = it.message } }
    }

    // mediaUrls keep the pictures' Storage links, which PrivateAccess.connection opens with the user's token.
    fun sendMessage(groupId: String, text: String, images: List<Uri>, replyTo: MessageReply?, onSent: () -> Unit) =
        send(groupId, onSent) { message ->
            message.copy(text = text.trim(), mediaUrls = images.map { PrivateAccess.storageUrl(upload(groupId, it)) }, replyTo = replyTo) to null
        }

    /**
     * Each option gets a random UUID as its id; the question and option texts are trimmed and
     * hideVoters is always false.
     */
    fun sendPoll(groupId: String, question: String, options: List<String>, allowMultipleAnswers: Boolean, endsAt: Timestamp?, onSent: () -> Unit) =
        send(groupId, onSent) { message ->
            val poll = ChatPoll(question.trim(), options.map { PollOption(UUID.randomUUID().toString(), it.trim()) }, allowMultipleAnswers, hideVoters = false, endsAt)
            message.copy(poll = poll) to null
        }

    // Unless the event stays in the chat, sendMessage also writes the church calendar's copy.
    fun createChatEvent(
        group: ChatGroup,
        title: String,
        description: String,
        start: Timestamp,
        end: Timestamp,
        location: String,
        chatOnly: Boolean,
        image: Uri?,
        onDone: () -> Unit,
    ) = send(group.id.orEmpty(), onDone) { message ->
        val imageUrl = image?.let { PrivateAccess.seal(upload(group.id.orEmpty(), it)) }
        // A blank location is stored as null.
        val payload = ChatEventPayload(title.trim(), description.trim(), start, end, location.trim().ifBlank { null }, imageUrl, chatOnly)
        // The calendar copy gets its own random id and names the message's sender as its creator;
        // with chatOnly it is null and only the message is sent.
        val event = if (chatOnly) null else CalendarEvent(
            id = UUID.randomUUID().toString(),
            churchId = group.churchId,
            title = payload.title,
            description = payload.description,
            startDate = start,
            endDate = end,
            createdAt = Timestamp.now(),
            location = payload.location,
            imageUrl = imageUrl,
            channelId = group.channelId,
            createdBy = message.senderId
        )
        message.copy(chatEvent = payload) to event
    }

    fun voteInPoll(groupId: String, messageId: String, optionId: String) {
        // A failed vote puts its message into _error.
        viewModelScope.launch { dbService.voteInChatPoll(groupId, messageId, optionId).onFailure { _error.value = it.message } }
    }

    /**
     * onDone runs only if dbService.changeMessage returns without throwing; a thrown exception
     * goes to _error through working.
     */
    fun changeMessage(groupId: String, messageId: String, text: String?, deleting: Boolean, reaction: String?, onDone: () -> Unit) =
        working { dbService.changeMessage(groupId, messageId, text, deleting, reaction); onDone() }

    fun forwardMessages(groupId: String, messageIds: List<String>, targetGroupId: String, onDone: () -> Unit) =
        working { dbService.forwardMessages(groupId, messageIds, targetGroupId); onDone() }

    // Hidden at once and kept on the device; deleteMessagesForMe records it and undoes it on failure.
    fun hideMessagesForMe(groupId: String, ids: Set<String>) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // added keeps only the ids not stored yet: with {a} stored and ids {a, b}, added is {b}
        // and {a, b} is saved.
        val added = ids - HiddenChatMessagesStore.load(uid, groupId)
        HiddenChatMessagesStore.save(uid, groupId, HiddenChatMessagesStore.load(uid, groupId) + ids)
        // Every given id is hidden at once, but only the newly added ones are pending.
        hiddenMessageIds = hiddenMessageIds + ids
        pendingHiddenMessageIds = pendingHiddenMessageIds + added
        showVisibleMessages()
        viewModelScope.launch { deleteMessagesForMe(uid, groupId, ids, added) }
    }

    // An existing direct chat with the member is reused.
    fun startDirectChat(member: UserProfile, onOpened: (String) -> Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // onOpened receives the chat id on success; a failed Result puts its message into _error.
        working { dbService.createDirectChat(uid, member).onSuccess(onOpened).onFailure { _error.value = it.message } }
    }

    /**
     * Returns the reference only after the upload has finished, under a random file name in the
     * group's chat_media folder.
     */
    private suspend fun upload(groupId: String, image: Uri): StorageReference =
        FirebaseStorage.getInstance().reference.child("chat_media/$groupId/${UUID.randomUUID()}.jpg").also { it.putFile(image).await() }

    /**
     * build receives a message already filled with the sender and the time, and returns it
     * together with an optional calendar event to send with it.
     */
    private fun send(groupId: String, onSent: () -> Unit, build: suspend (Message) -> Pair<Message, CalendarEvent?>) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        working {
            // The profile is read on each send, so the name and avatar are current; a missing
            // fullName becomes an empty string.
            val profile = FirebaseFirestore.getInstance().collection("profiles").document(uid).get().await()
            val (message, event) = build(
                Message(senderId = uid, senderName = profile.getString("fullName").orEmpty(), senderAvatarUrl = profile.getString("avatarUrl"), createdAt = Timestamp.now())
            )
            dbService.sendMessage(groupId, message, event).onSuccess { onSent() }.onFailure { _error.value = it.message }
        }
    }

    /**
     * Clears the previous error before each run; any exception from block becomes the new error.
     */
    private fun working(block: suspend () -> Unit) {
        viewModelScope.launch {
            _isWorking.value = true
            _error.value = null
            try {
                block()
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isWorking.value = false
            }
        }
    }

    // ---- Dateien der Gruppe (FilesScreen) ----

    val files: StateFlow<List<SharedFileItem>> = _files.asStateFlow()

    // A folder opened meanwhile raises the generation, so the older folder's listener never starts.
    fun openFolder(groupId: String, parentId: String?) {
        // The order matters: the generation is raised and the old listener removed before the list
        // is emptied, so no delivery from the old folder arrives after the reset.
        val generation = ++filesGeneration
        filesListener?.remove()
        _files.value = emptyList()
        viewModelScope.launch { withFilesAccess(groupId, write = false) { listenToFiles(generation, groupId, parentId) } }
    }

    // Every action on the files passes the church's billing check first; a refusal or failure becomes the error.
    private fun fileAction(groupId: String, write: Boolean = true, action: suspend () -> Unit) {
        // Clears the old error before the access check and the action run.
        clearError()
        viewModelScope.launch { withFilesAccess(groupId, write, action) }
    }

    fun createFolder(groupId: String, name: String, parentId: String?) =
        fileAction(groupId) { dbService.createFolder(groupId, name, parentId).getOrThrow() }

    fun renameFile(groupId: String, item: SharedFileItem, name: String) =
        fileAction(groupId) { dbService.renameFileItem(groupId, requireNotNull(item.id), name).getOrThrow() }

    fun moveFile(groupId: String, item: SharedFileItem, destination: String?) =
        fileAction(groupId) { dbService.moveFile(groupId, item, destination).getOrThrow() }

    fun deleteFile(groupId: String, item: SharedFileItem) =
        fileAction(groupId) { dbService.deleteFileItem(groupId, requireNotNull(item.id)).getOrThrow() }

    fun copyFile(groupId: String, item: SharedFileItem) {
        // Only remembers the item and its group; nothing is copied until pasteFile.
        copiedFileGroupId = groupId
        copiedFile.value = item
    }

    fun pasteFile(groupId: String, parentId: String?) {
        // With nothing copied, or no signed-in user, pasting does nothing.
        val item = copiedFile.value ?: return
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        fileAction(groupId) { pasteSharedFile(copiedFileGroupId.orEmpty(), item, groupId, parentId, uid) }
    }

    // Opening only reads, so a read-only church still opens its files; a download goes on in the model's scope.
    fun openFile(groupId: String, open: CoroutineScope.() -> Unit) = fileAction(groupId, write = false) { viewModelScope.open() }

    fun uploadFile(groupId: String, parentId: String?, uri: Uri, name: String, mimeType: String?, size: Long?) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        fileAction(groupId) {
            // The random UUID prefix keeps two uploads with the same name in the same group from
            // overwriting each other in Storage.
            val reference = FirebaseStorage.getInstance().reference.child("group_files/$groupId/${UUID.randomUUID()}_$name")
            reference.putFile(uri, StorageMetadata.Builder().setContentType(mimeType).build()).await()
            // A null parentId is stored as an empty string, which places the file at the top
            // level.
            val file = SharedFileItem(
                name = name,
                parentId = parentId.orEmpty(),
                downloadUrl = PrivateAccess.seal(reference),
                mimeType = mimeType,
                size = size,
                uploadedBy = uid
            )
            // The file entry is added to the group's sharedFiles collection only after the Storage
            // upload has finished.
            FirebaseFirestore.getInstance().collection("groups").document(groupId).collection("sharedFiles").add(file).await()
        }
    }
}
