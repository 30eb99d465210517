/*
 * Backs the menu screen with the signed-in user's profile, their church, the church's members and
 * the permission flags that gate editing, all exposed as read-only StateFlows. Construction starts
 * a live profile listener; each profile snapshot republishes the flags and calls fetchChurch,
 * which reads the church once and then starts a members listener for it. Write actions run in
 * viewModelScope, check the locally held profile's permissions first, write to Firestore, and
 * report failures through the error flow or the caller's callbacks. At most one profile listener
 * and one members listener exist at a time, and both are removed on logout and when the ViewModel
 * is cleared.
 */
package com.garvetor.android.ui.screens.menu

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import com.garvetor.android.data.model.Church
import com.garvetor.android.data.model.UserProfile
import com.garvetor.android.data.model.hasPermission
import com.garvetor.android.data.service.AvatarUploadService
import com.garvetor.android.data.service.PrivacyChoice
import com.garvetor.android.data.service.PrivateAccess
import com.garvetor.android.ui.screens.auth.AuthInputValidation
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Both Firebase handles default to the shared instances, so tests can pass their own.
 */
class MenuViewModel(
    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) : ViewModel() {
    // Aktuelles Benutzerprofil
    private val _userProfile = MutableStateFlow<UserProfile?>(null)
    /**
     * Stays null while signed out, and until the first profile snapshot arrives.
     */
    val userProfile: StateFlow<UserProfile?> = _userProfile.asStateFlow()
    
    // Gemeinde-ID
    private val _churchId = MutableStateFlow<String?>(null)
    /**
     * Mirrors the churchId of the latest profile snapshot; leaveChurch clears it before the next
     * snapshot arrives.
     */
    val churchId: StateFlow<String?> = _churchId.asStateFlow()
    
    // Gemeinde-Name
    private val _churchName = MutableStateFlow("")
    /**
     * Holds the loaded church's name, an empty string when there is none, or a fixed German error
     * text after a failed church read.
     */
    val churchName: StateFlow<String> = _churchName.asStateFlow()

    // Gemeinde-Daten
    private val _currentChurch = MutableStateFlow<Church?>(null)
    val currentChurch: StateFlow<Church?> = _currentChurch.asStateFlow()

    // Alle verfügbaren Gemeinden
    private val _churches = MutableStateFlow<List<Church>>(emptyList())
    val churches: StateFlow<List<Church>> = _churches.asStateFlow()

    // Mitglieder der Gemeinde
    private val _members = MutableStateFlow<List<UserProfile>>(emptyList())
    val members: StateFlow<List<UserProfile>> = _members.asStateFlow()
    
    // Loading-Zustand
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Set when an avatar upload starts and reset when it ends; uploadAvatar checks it to refuse a
     * second upload while one is running.
     */
    private val _isUploadingPhoto = MutableStateFlow(false)
    val isUploadingPhoto: StateFlow<Boolean> = _isUploadingPhoto.asStateFlow()
    
    // Berechtigungen
    private val _canEditCalendar = MutableStateFlow(false)
    /**
     * This and the other permission flags start false and are only recomputed when a profile
     * snapshot arrives, so the UI denies editing until then.
     */
    val canEditCalendar: StateFlow<Boolean> = _canEditCalendar.asStateFlow()

    private val _canEditChurchDetails = MutableStateFlow(false)
    val canEditChurchDetails: StateFlow<Boolean> = _canEditChurchDetails.asStateFlow()

    private val _canManageMembers = MutableStateFlow(false)
    val canManageMembers: StateFlow<Boolean> = _canManageMembers.asStateFlow()

    private val _canPostNews = MutableStateFlow(false)
    val canPostNews: StateFlow<Boolean> = _canPostNews.asStateFlow()

    private val _canCreateChannels = MutableStateFlow(false)
    val canCreateChannels: StateFlow<Boolean> = _canCreateChannels.asStateFlow()
    
    // Fehlermeldung
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Each handle holds at most one live registration; it is removed before a new one is stored so
     * listeners never stack.
     */
    private var profileListener: ListenerRegistration? = null
    private var membersListener: ListenerRegistration? = null

    init {
        loadUserProfile()
    }
    
    /**
     * Null when nobody is signed in; the methods below either return early or fail on null.
     */
    private fun getCurrentUserId(): String? {
        return firebaseAuth.currentUser?.uid
    }

    fun updateProfile(
        fullName: String,
        username: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // The name is only trimmed; the username goes through publicUsername, and a null result
        // there counts as rejected, so nothing is written.
        val cleanName = fullName.trim()
        val cleanUsername = AuthInputValidation.publicUsername(username)
        if (cleanName.isEmpty() || cleanUsername == null) {
            onError("Bitte gib einen Namen und einen öffentlichen Benutzernamen ohne E-Mail-Adresse oder Telefonnummer ein.")
            return
        }
        viewModelScope.launch {
            try {
                // If the user signed out in the meantime, requireNotNull throws and the message
                // reaches onError instead of a write happening.
                val userId = requireNotNull(getCurrentUserId())
                firestore.collection("profiles").document(userId)
                    .update(mapOf("fullName" to cleanName, "username" to cleanUsername))
                    .await()
                onSuccess()
            } catch (e: Exception) {
                onError(e.message ?: "Das Profil konnte nicht gespeichert werden.")
            }
        }
    }

    fun uploadAvatar(uri: Uri, context: Context) {
        // Ignore further taps while an upload is still running.
        if (_isUploadingPhoto.value) return
        viewModelScope.launch {
            _isUploadingPhoto.value = true
            _error.value = null
            try {
                val userId = requireNotNull(getCurrentUserId())
                val url = AvatarUploadService.upload(context.applicationContext, uri, userId)
                // The uid is read again after the upload; if another account is signed in by then,
                // the Firestore write is skipped and the error asks for a new sign-in.
                if (getCurrentUserId() != userId) throw IllegalStateException("Bitte melde dich erneut an.")
                firestore.collection("profiles").document(userId)
                    .update(mapOf("avatarUrl" to url, "profileImageUrl" to url)).await()
                // The local copy is updated at once rather than waiting for the profile listener
                // to deliver the same URL.
                _userProfile.value = _userProfile.value?.copy(avatarUrl = url, profileImageUrl = url)
                // The Auth photo update is best effort: the URL is already in Firestore, so a
                // failure here is swallowed and not shown as an error.
                runCatching {
                    firebaseAuth.currentUser?.updateProfile(
                        UserProfileChangeRequest.Builder().setPhotoUri(Uri.parse(url)).build()
                    )?.await()
                }
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isUploadingPhoto.value = false
            }
        }
    }

    fun loadUserProfile() {
        // Signed out means no listener at all, so every flow keeps its current value.
        val userId = getCurrentUserId() ?: return
        
        // joinChurch and leaveChurch call this again; removing the old registration first keeps
        // exactly one listener on the profile document.
        profileListener?.remove()
        profileListener = firestore.collection("profiles").document(userId).addSnapshotListener { snapshot, error ->
            if (error != null) return@addSnapshotListener
            
            // A missing profile document changes nothing; the flows keep their previous values.
            if (snapshot != null && snapshot.exists()) {
                val data = snapshot.data
                val fullName = data?.get("fullName") as? String ?: ""
                val username = data?.get("username") as? String ?: ""
                // The email comes from the Auth user, not from the document, and becomes an empty
                // string if Auth has none.
                val email = firebaseAuth.currentUser?.email ?: ""
                val avatarUrl = data?.get("avatarUrl") as? String
                val profileImageUrl = data?.get("profileImageUrl") as? String
                // Absent or non-string values fall back to defaults, for example a missing role
                // becomes "member".
                val role = data?.get("role") as? String ?: "member"
                val churchId = data?.get("churchId") as? String
                val customPermissions = data?.get("customPermissions") as? Map<String, Boolean> ?: emptyMap()
                val validUntil = data?.get("permissionsValidUntil") as? Timestamp

                val profile = UserProfile(
                    id = userId,
                    username = username,
                    fullName = fullName,
                    email = email,
                    role = role,
                    churchId = churchId,
                    avatarUrl = avatarUrl,
                    profileImageUrl = profileImageUrl,
                    customPermissions = customPermissions,
                    permissionsValidUntil = validUntil
                )
                _userProfile.value = profile
                _churchId.value = profile.churchId

                _canEditCalendar.value = profile.hasPermission("canEditCalendar")
                _canEditChurchDetails.value = profile.hasPermission("canEditChurchDetails")
                _canManageMembers.value = profile.hasPermission("canManageMembers")
                _canPostNews.value = profile.hasPermission("canPostNews")
                _canCreateChannels.value = profile.hasPermission("canCreateChannels")
                
                // Every snapshot with a church triggers fetchChurch again, so a profile change
                // also reloads the church and restarts the members listener.
                if (profile.churchId != null) {
                    fetchChurch(profile.churchId)
                }
            }
        }
    }
    
    fun fetchChurch(churchId: String?) {
        // Null and blank ids are both ignored, leaving the current church state untouched.
        if (churchId.isNullOrBlank()) return
        
        viewModelScope.launch {
            try {
                val doc = firestore.collection("churches").document(churchId).get().await()
                // A church document that does not exist leaves every church flow unchanged and
                // starts no members listener.
                if (doc.exists()) {
                    val data = doc.data
                    // Two fields accept an older name: imageUrl falls back to logoUrl and phone
                    // falls back to phoneNumber's alternative "phone". The icsUrls list and the
                    // single icsUrl field are merged without duplicates, so ["a","b"] plus "a"
                    // yields ["a","b"], and non-string entries are dropped.
                    val church = Church(
                        id = doc.id,
                        name = data?.get("name") as? String ?: "",
                        description = data?.get("description") as? String,
                        imageUrl = data?.get("imageUrl") as? String ?: data?.get("logoUrl") as? String,
                        address = data?.get("address") as? String,
                        city = data?.get("city") as? String,
                        phone = data?.get("phoneNumber") as? String ?: data?.get("phone") as? String,
                        website = data?.get("website") as? String,
                        contactEmail = data?.get("contactEmail") as? String,
                        generalInfo = data?.get("generalInfo") as? String,
                        founderId = data?.get("founderId") as? String ?: "",
                        icsUrls = (((data?.get("icsUrls") as? List<*>)?.filterIsInstance<String>() ?: emptyList()) + 
                                   listOfNotNull(data?.get("icsUrl") as? String)).distinct(),
                        eventLocations = (data?.get("eventLocations") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
                    )
                    
                    _currentChurch.value = church
                    _churchName.value = church.name
                    
                    // The members listener only starts once the church has been read successfully.
                    fetchMembers(churchId)
                }
            } catch (e: Exception) {
                // On a failed read only the name shows the error text; _currentChurch keeps
                // whatever it held before.
                _churchName.value = "Fehler beim Laden"
            }
        }
    }

    /**
     * Listens to every profile whose churchId matches, replacing any earlier members query.
     */
    private fun fetchMembers(churchId: String) {
        membersListener?.remove()
        membersListener = firestore.collection("profiles")
            .whereEqualTo("churchId", churchId)
            .addSnapshotListener { snapshot, _ ->
                _members.value = snapshot?.documents?.map { doc ->
                    val data = doc.data
                    // Member entries carry no email and set only the fields read here, so they are
                    // lighter than the signed-in user's own profile.
                    UserProfile(
                        id = doc.id,
                        username = data?.get("username") as? String ?: "",
                        fullName = data?.get("fullName") as? String ?: "",
                        email = "",
                        role = data?.get("role") as? String ?: "member",
                        avatarUrl = data?.get("avatarUrl") as? String,
                        customPermissions = data?.get("customPermissions") as? Map<String, Boolean> ?: emptyMap(),
                        permissionsValidUntil = data?.get("permissionsValidUntil") as? Timestamp
                    )
                } ?: emptyList()
            }
    }

    /**
     * The updates map is written as given; Firestore's update fails when the church document does
     * not exist, and that message goes to both _error and onError.
     */
    fun updateChurch(churchId: String, updates: Map<String, Any>, onSuccess: () -> Unit, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            try {
                // The check uses the locally cached profile, so it reflects the last snapshot
                // received, not a fresh read.
                require(_userProfile.value?.hasPermission("canEditChurchDetails") == true) {
                    "Du hast keine Berechtigung, die Gemeinde zu bearbeiten."
                }
                firestore.collection("churches").document(churchId).update(updates).await()
                onSuccess()
            } catch (e: Exception) {
                _error.value = e.message
                onError(e.message ?: "Die Gemeinde konnte nicht gespeichert werden.")
            }
        }
    }

    /**
     * Failures only set _error; onSuccess runs only after the write completes.
     */
    fun updateMemberPermissions(userId: String, permissions: Map<String, Boolean>, validUntil: Timestamp? = null, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                val currentUserProfile = requireNotNull(_userProfile.value)
                if (!currentUserProfile.hasPermission("canManageMembers")) throw Exception("Keine Berechtigung zur Mitgliederverwaltung.")
                
                // Founder-type roles may grant any permission. Everyone else, admins included, can
                // only grant what they hold themselves. For example, a member manager without
                // canPostNews who sends {canPostNews: true} stores {canPostNews: false}. False values
                // always stay false.
                val isFounder = listOf("founder", "gründer").contains(currentUserProfile.role.lowercase())
                // lowercase() lets "Founder" and "Gründer" match as well. The whole
                // customPermissions map is replaced, so keys missing from the request are no
                // longer stored.
                val securePermissions = permissions.mapValues { (key, value) ->
                    if (isFounder) value else (value && currentUserProfile.hasPermission(key))
                }

                firestore.collection("profiles").document(userId).update(
                    mapOf(
                        "customPermissions" to securePermissions,
                        "permissionsValidUntil" to (validUntil ?: FieldValue.delete())
                    )
                ).await()
                onSuccess()
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    fun uploadChurchLogo(churchId: String, uri: Uri) {
        viewModelScope.launch {
            try {
                // With no message, a missing permission surfaces as Kotlin's default "Failed
                // requirement." text.
                require(_userProfile.value?.hasPermission("canEditChurchDetails") == true)
                // A random UUID in the object name gives each upload its own storage path, so an
                // earlier logo file is not overwritten.
                val storageRef = FirebaseStorage.getInstance().reference
                    .child("church_logos/${churchId}_${UUID.randomUUID()}.jpg")
                storageRef.putFile(uri).await()
                firestore.collection("churches").document(churchId)
                    .update("logoUrl", PrivateAccess.seal(storageRef)).await()
                // The reread only shows the new logo when the church has no imageUrl, because
                // fetchChurch prefers imageUrl over logoUrl.
                fetchChurch(churchId)
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    fun updateMemberRole(userId: String, newRole: String) {
        viewModelScope.launch {
            try {
                val currentUserProfile = _userProfile.value
                if (currentUserProfile == null || !currentUserProfile.hasPermission("canManageMembers")) throw Exception("Keine Berechtigung zur Mitgliederverwaltung.")
                // Only "member" and "admin" can be assigned here, compared case-sensitively, so
                // founder roles are never given through this method.
                if (!listOf("member", "admin").contains(newRole)) throw Exception("Ungültige Rolle.")

                firestore.collection("profiles").document(userId).update("role", newRole).await()
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    fun loadChurches() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val snapshot = firestore.collection("churches").get().await()
                // Unlike fetchChurch, these use Firestore's class mapping; documents that map to
                // null are dropped and each id is taken from the document.
                _churches.value = snapshot.documents.mapNotNull { doc ->
                    doc.toObject(Church::class.java)?.copy(id = doc.id)
                }
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    fun joinChurch(churchId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                // Being signed out returns silently; finally still resets the loading flag.
                if (getCurrentUserId() == null) return@launch
                PrivacyChoice.join(churchId)
                // The listener is re-registered so the new churchId arrives through the next
                // profile snapshot.
                loadUserProfile()
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    fun leaveChurch() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                if (getCurrentUserId() != null) {
                    // With no church loaded there is nothing to withdraw from, and the method ends
                    // without changes.
                    val churchId = _churchId.value ?: return@launch
                    PrivacyChoice.withdraw(churchId)
                    // Local church state is cleared right away instead of waiting for the profile
                    // snapshot that follows the withdrawal.
                    _churchId.value = null
                    _currentChurch.value = null
                    _churchName.value = ""
                    membersListener?.remove()
                    _members.value = emptyList()
                    loadUserProfile()
                }
            } catch (e: Exception) {
                // Failures here are only printed and never reach the error flow.
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    fun logout() {
        // Signing out first means getCurrentUserId returns null for anything that runs afterwards.
        firebaseAuth.signOut()
        _userProfile.value = null
        _churchId.value = null
        // This stops profile and member snapshots from reaching a signed-out session.
        profileListener?.remove()
        profileListener = null
        membersListener?.remove()
        membersListener = null
        _currentChurch.value = null
        _members.value = emptyList()
    }

    /**
     * Snapshot listeners are not bound to viewModelScope, so they are removed here explicitly.
     */
    override fun onCleared() {
        super.onCleared()
        profileListener?.remove()
        membersListener?.remove()
    }
}
