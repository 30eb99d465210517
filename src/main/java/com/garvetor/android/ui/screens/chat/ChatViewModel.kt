package com.garvetor.android.ui.screens.chat

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import com.garvetor.android.data.model.ChatGroup
import com.garvetor.android.data.model.Message
import com.garvetor.android.data.model.SharedFileItem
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
}
