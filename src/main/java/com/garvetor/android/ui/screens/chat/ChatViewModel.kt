package com.garvetor.android.ui.screens.chat

import android.net.Uri
import com.google.firebase.Timestamp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import com.garvetor.android.data.model.ChatGroup
import com.garvetor.android.data.model.Message
import com.garvetor.android.data.model.SharedFileItem
import com.garvetor.android.data.model.TodoItem
import com.garvetor.android.data.model.TodoListSettings
import com.garvetor.android.data.model.UserProfile
import com.garvetor.android.data.service.ChatDatabaseService
import com.garvetor.android.data.service.PrivateAccess
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ChatViewModel : ViewModel() {
    internal val dbService = ChatDatabaseService.getInstance()

    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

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

    internal val _files = MutableStateFlow<List<SharedFileItem>>(emptyList())

    // The chat's messages as delivered; messages leaves out the ones hidden for this user.
    internal var loadedMessages: List<Message> = emptyList()
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    internal var filesGeneration = 0
    internal var filesListener: ListenerRegistration? = null
    internal var membersListener: ListenerRegistration? = null
    internal var contactsListener: ListenerRegistration? = null
    private var groupsListener: ListenerRegistration? = null
    internal var currentGroupId: String? = null
    internal var hiddenMessageIds: Set<String> = emptySet()
    internal var pendingHiddenMessageIds: Set<String> = emptySet()

    companion object {
        // Shared by every screen, so a file copied in one group can be pasted into another.
        val copiedFile = MutableStateFlow<SharedFileItem?>(null)
    }

    internal fun showVisibleMessages() {
        _messages.value = loadedMessages.filterNot { it.id in hiddenMessageIds || it.id in pendingHiddenMessageIds }
    }

    fun clearError() {
        _error.value = null
    }

    fun listenToGroups(uid: String) {
        groupsListener?.remove()
        groupsListener = dbService.listenToGroups(uid) { _groups.value = it }
    }

    fun loadContacts() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        viewModelScope.launch { loadContactsFor(uid) }
    }

    fun createGroup(name: String, description: String, memberIds: List<String>, image: Uri?, onCreated: (String) -> Unit) =
        create(onCreated) { uid, churchId ->
            dbService.createGroup(churchId, name, description, memberIds, uid).onSuccess { groupId ->
                // The picture's path names the group, so it is stored once the group exists.
                if (image != null) uploadGroupImage(ChatGroup(groupId, churchId, name, memberIds + uid, false, 0, adminIds = listOf(uid)), image)
            }
        }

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
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        viewModelScope.launch {
            _isWorking.value = true
            try {
                val churchId = FirebaseFirestore.getInstance().collection("profiles").document(uid)
                    .get().await().getString("churchId").orEmpty()
                write(uid, churchId).onSuccess(onCreated).onFailure { _error.value = it.message }
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isWorking.value = false
            }
        }
    }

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

    init {
        addCloseable { todosListener?.remove(); todoGroupListener?.remove() }
    }

    // The group document keeps the task settings (todoSettings) and the admins. The task screens
    // also show the group and its members, which the chat may not have loaded into this model.
    fun listenToTodos(groupId: String) {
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
                _isCurrentUserAdmin.value = (snapshot?.get("adminIds") as? List<*>)?.contains(uid) == true
            }
        if (_groups.value.none { it.id == groupId }) listenToGroups(uid)
        currentGroupId = groupId
        viewModelScope.launch { listenToGroupMembers(groupId) }
    }

    fun addTodo(groupId: String, title: String, assigned: UserProfile?, deadline: Timestamp?, onDone: () -> Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        if (!_todoSettings.value.allowMembersToCreate && !_isCurrentUserAdmin.value) {
            _error.value = "In dieser Gruppe legen nur Admins Aufgaben an."
            return
        }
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

    fun addTodoItem(groupId: String, title: String, responsibleUser: UserProfile?, deadline: Timestamp?) =
        addTodo(groupId, title, responsibleUser, deadline) {}

    fun toggleTodo(groupId: String, todo: TodoItem) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        viewModelScope.launch { dbService.toggleTodo(groupId, todo, uid).onFailure { _error.value = it.message } }
    }

    // Only marks open tasks; a done one stays done.
    fun markTodoAsDone(groupId: String, todoId: String?) {
        _todos.value.firstOrNull { it.id == todoId && !it.isCompleted }?.let { toggleTodo(groupId, it) }
    }

    fun volunteerTodo(groupId: String, todo: TodoItem) {
        viewModelScope.launch { volunteerTodo(todo, groupId) }
    }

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
}
