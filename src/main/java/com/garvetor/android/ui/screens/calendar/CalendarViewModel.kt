/*
 * Drives the church calendar screen from Firestore by following the signed-in user's profile
 * document. When the profile names a church, it attaches listeners for the church document, its
 * native events, rooms and reservations, and exposes each one as a StateFlow. The shown events
 * merge native events, filtered by joined channels, with events imported from ICS URLs. Imported
 * events are held per URL in importedByUrl and republished through publishEvents. Permission flags
 * come from each profile snapshot and gate imports and writes. Every write runs in viewModelScope,
 * reports its exception message through error, and sends reservation and event changes through
 * RoomBookingService.commit.
 */
package com.garvetor.android.ui.screens.calendar

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Source
import com.google.firebase.storage.FirebaseStorage
import com.garvetor.android.data.model.CalendarEvent
import com.garvetor.android.data.model.ChurchRoom
import com.garvetor.android.data.model.RoomReservation
import com.garvetor.android.data.model.UserProfile
import com.garvetor.android.data.model.hasPermission
import com.garvetor.android.data.model.roomNameKey
import com.garvetor.android.data.service.CalendarImportCache
import com.garvetor.android.data.service.ChatDatabaseService
import com.garvetor.android.data.service.PrivateAccess
import com.garvetor.android.data.service.RoomBookingService
import com.garvetor.android.ui.utils.ICSParser
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.net.URI
import java.util.UUID

/**
 * Each dependency defaults to the shared instance from getInstance, so a caller may pass its own
 * instances instead.
 */
class CalendarViewModel(
    private val databaseService: ChatDatabaseService = ChatDatabaseService.getInstance(),
    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val storage: FirebaseStorage = FirebaseStorage.getInstance()
) : ViewModel() {
    private val _events = MutableStateFlow<List<CalendarEvent>>(emptyList())
    val events: StateFlow<List<CalendarEvent>> = _events.asStateFlow()
    private val _rooms = MutableStateFlow<List<ChurchRoom>>(emptyList())
    val rooms: StateFlow<List<ChurchRoom>> = _rooms.asStateFlow()
    private val _reservations = MutableStateFlow<List<RoomReservation>>(emptyList())
    val reservations: StateFlow<List<RoomReservation>> = _reservations.asStateFlow()
    /**
     * Only setViewMode changes this value, and it starts on the events view.
     */
    private val _viewMode = MutableStateFlow(CalendarViewMode.EVENTS)
    val viewMode: StateFlow<CalendarViewMode> = _viewMode.asStateFlow()
    /**
     * Stays null until the first profile snapshot arrives, and becomes null again when the profile
     * holds no churchId; the write methods compare their churchId argument against it.
     */
    private val _churchId = MutableStateFlow<String?>(null)
    val churchId: StateFlow<String?> = _churchId.asStateFlow()
    private val _icsUrls = MutableStateFlow<List<String>>(emptyList())
    val icsUrls: StateFlow<List<String>> = _icsUrls.asStateFlow()
    /**
     * Starts as "member" and falls back to "member" whenever the profile has no role field.
     */
    private val _userRole = MutableStateFlow("member")
    val userRole: StateFlow<String> = _userRole.asStateFlow()
    /**
     * Is true while a guarded write runs; createReservations, saveRoom, saveCalendarUrls,
     * deleteReservation, updateReservation and changeEvent return without doing anything while it
     * is set.
     */
    private val _isWorking = MutableStateFlow(false)
    val isWorking: StateFlow<Boolean> = _isWorking.asStateFlow()
    /**
     * The three permission flags start false and are recomputed from every profile snapshot, so
     * nothing is permitted before the first snapshot.
     */
    private val _canEditCalendar = MutableStateFlow(false)
    val canEditCalendar: StateFlow<Boolean> = _canEditCalendar.asStateFlow()
    private val _canEditChurchDetails = MutableStateFlow(false)
    val canEditChurchDetails: StateFlow<Boolean> = _canEditChurchDetails.asStateFlow()
    private val _canReserveRooms = MutableStateFlow(false)
    val canReserveRooms: StateFlow<Boolean> = _canReserveRooms.asStateFlow()
    /**
     * Declared internal rather than private, so code elsewhere in the module can write error
     * messages into it.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Each registration is kept so it can be removed before it is replaced, when the user leaves
     * the church, and in onCleared.
     */
    private var profileListener: ListenerRegistration? = null
    private var churchListener: ListenerRegistration? = null
    private var eventListener: ListenerRegistration? = null
    private var roomListener: ListenerRegistration? = null
    private var reservationListener: ListenerRegistration? = null
    /**
     * The church whose data nativeEvents and importedByUrl currently hold; startListening compares
     * against it to detect a change of church.
     */
    private var activeChurchId: String? = null
    /**
     * Taken from the profile's joinedChannelIds; a native event whose channelId is missing from
     * this set is hidden by publishEvents.
     */
    private var joinedChannels: Set<String> = emptySet()
    /**
     * Holds the latest list from listenToEvents, kept apart so publishEvents can merge it with the
     * imported events on every change.
     */
    private var nativeEvents: List<CalendarEvent> = emptyList()
    /**
     * Keyed by ICS URL, so dropping a URL from the church removes only that URL's events; it is
     * also what CalendarImportCache saves and loads.
     */
    internal val importedByUrl = mutableMapOf<String, List<CalendarEvent>>()
    /**
     * Holds the running import of all church URLs; it is cancelled before a new one starts and
     * when the user leaves the church.
     */
    private var importJob: Job? = null

    /**
     * Starts the profile listener at construction; with no signed-in user at that moment, this
     * class never starts it.
     */
    init {
        loadUserChurchId()
    }

    /**
     * Turns imported events whose location matches a church room into confirmed reservations,
     * skipping any that already exist.
     */
    internal suspend fun importRoomReservations(importedEvents: List<CalendarEvent>, churchId: String) {
        // Returns before any read when the user lacks the canReserveRooms flag.
        if (!_canReserveRooms.value) return
        val churchReference = firestore.collection("churches").document(churchId)
        // Rooms are read again from Firestore here rather than taken from _rooms; a room without a
        // name gets an empty name.
        val importRooms = churchReference.collection("rooms").get().await().documents.map {
            ChurchRoom(id = it.id, name = it.getString("name") ?: "")
        }
        // Builds a key for each non-cancelled reservation that has all four fields, so that an
        // import run repeated over the same events does not book them twice.
        val existingKeys = churchReference.collection("roomReservations")
            .get().await().documents
            .filter { it.getString("status") != "cancelled" }
            .mapNotNull {
                val roomId = it.getString("roomId") ?: return@mapNotNull null
                val title = it.getString("title") ?: return@mapNotNull null
                val start = it.getTimestamp("startDate") ?: return@mapNotNull null
                val end = it.getTimestamp("endDate") ?: return@mapNotNull null
                // For example, room "r1", title "Choir", start 1700000000 s 0 ns and end
                // 1700003600 s 0 ns give the key [r1, Choir, 1700000000, 0, 1700003600, 0]; lists
                // compare by content.
                listOf(roomId, title, start.seconds.toString(), start.nanoseconds.toString(), end.seconds.toString(), end.nanoseconds.toString())
            }.toMutableSet()
        val roomReservationService = RoomBookingService(firestore)

        // An event is skipped when it has no location, no matching room, a missing start or end,
        // or has already ended.
        importedEvents.forEach { event ->
            val location = event.location ?: return@forEach
            val matchingRoom = ICSParser.findRoom(location, importRooms) ?: return@forEach
            val start = event.startDate ?: return@forEach
            val end = event.endDate ?: return@forEach
            // An event whose end equals now also counts as past and is skipped.
            if (end <= Timestamp.now()) return@forEach
            val key = listOf(matchingRoom.id, event.title, start.seconds.toString(), start.nanoseconds.toString(), end.seconds.toString(), end.nanoseconds.toString())
            if (key in existingKeys) return@forEach
            // The id depends only on church, room, start second and the title's letters and
            // digits, so title "Choir Practice!" contributes "choirpractice" and a repeat import
            // produces the same id.
            val stableId = "ics_${churchId}_${matchingRoom.id}_${start.seconds}_${event.title.lowercase().filter(Char::isLetterOrDigit)}"
            // Each event gets its own commit call with a one-element list.
            roomReservationService.commit(
                listOf(
                    RoomReservation(
                        id = stableId,
                        churchId = churchId,
                        roomId = matchingRoom.id,
                        title = event.title,
                        notes = event.description,
                        startDate = start,
                        endDate = end,
                        reservedBy = "ics_import",
                        reservedByName = "ICS Import",
                        roomName = location.substringAfter("-", location).trim(),
                        status = "confirmed",
                        createdAt = Timestamp.now()
                    )
                ),
                churchId
            )
            // Recording the key means a second event in the same import with the same room, title
            // and times is skipped.
            existingKeys += key
        }
    }

    /**
     * Saves the imported events to the cache, then rebuilds the visible list from nativeEvents and
     * importedByUrl.
     */
    internal fun publishEvents() {
        val uid = firebaseAuth.currentUser?.uid
        val currentChurchId = activeChurchId
        // The cache is only written when both a user and an active church are known.
        if (uid != null && currentChurchId != null) {
            CalendarImportCache.save(uid, currentChurchId, importedByUrl)
        }
        // A native event is shown if it has no channel or its channel is in joinedChannels; native
        // events are not filtered by date.
        val visibleNativeEvents = nativeEvents.filter { it.channelId.isNullOrBlank() || it.channelId in joinedChannels }
        // An imported event stays only if its end, or its start when the end is missing, is not
        // yet past; an event with neither date is dropped.
        val visibleImportedEvents = importedByUrl.values.flatten().filter { (it.endDate ?: it.startDate)?.let { date -> date >= Timestamp.now() } == true }
        // Sorts by start date, and events without a start date sort first.
        _events.value = (visibleNativeEvents + visibleImportedEvents).sortedBy { it.startDate }
    }

    private fun loadUserChurchId() {
        val userId = firebaseAuth.currentUser?.uid ?: return
        profileListener?.remove()
        // The error argument is ignored; a null document is handled as having no church, the
        // member role and no permissions.
        profileListener = firestore.collection("profiles").document(userId).addSnapshotListener { document, _ ->
            val newChurchId = document?.getString("churchId")
            val role = document?.getString("role") ?: "member"
            _churchId.value = newChurchId
            _userRole.value = role
            val permissionProfile = UserProfile(
                role = role,
                customPermissions = (document?.get("customPermissions") as? Map<String, Boolean>) ?: emptyMap(),
                permissionsValidUntil = document?.getTimestamp("permissionsValidUntil")
            )
            // The flags are set before startListening runs below, so the church listener sees the
            // permissions from this same snapshot.
            _canEditCalendar.value = permissionProfile.hasPermission("canEditCalendar")
            _canEditChurchDetails.value = permissionProfile.hasPermission("canEditChurchDetails")
            _canReserveRooms.value = permissionProfile.hasPermission("canReserveRooms")
            // Entries that are not strings are dropped, and a missing field gives an empty set.
            joinedChannels = (document?.get("joinedChannelIds") as? List<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet()
            // Every snapshot that holds a church calls startListening again, even when the church
            // is unchanged, which replaces all church listeners.
            if (newChurchId != null) startListening(newChurchId) else {
                // On leaving a church, all church listeners are removed and the import is
                // cancelled; only the profile listener stays.
                eventListener?.remove(); roomListener?.remove(); reservationListener?.remove()
                churchListener?.remove(); importJob?.cancel()
                // Forgetting the church makes a later rejoin load its cache again.
                nativeEvents = emptyList(); importedByUrl.clear(); activeChurchId = null
                // The flows are cleared directly rather than through publishEvents, so the cache
                // is not overwritten with an empty map.
                _events.value = emptyList(); _rooms.value = emptyList(); _reservations.value = emptyList()
            }
        }
    }

    private fun startListening(churchId: String) {
        churchListener?.remove()
        importJob?.cancel()
        // Imported data is reset and reloaded from the cache only when the church changes; for the
        // same church, nativeEvents and importedByUrl are kept.
        if (activeChurchId != churchId) {
            importedByUrl.clear()
            firebaseAuth.currentUser?.uid?.let { importedByUrl.putAll(CalendarImportCache.load(it, churchId)) }
            nativeEvents = emptyList()
            activeChurchId = churchId
            // Publishing here shows the cached imported events before any listener delivers data.
            publishEvents()
        }
        churchListener = firestore.collection("churches").document(churchId).addSnapshotListener { document, exception ->
            if (exception != null) {
                _error.value = exception.message
                return@addSnapshotListener
            }
            // The icsUrls list is preferred; if it is absent or not a list, the single icsUrl
            // string is used, and if that is missing too, the list is empty.
            val urls = (document?.get("icsUrls") as? List<*>)?.filterIsInstance<String>()
                ?: listOfNotNull(document?.getString("icsUrl"))
            // For example, [" a ", "a", ""] becomes ["a"].
            val cleanUrls = urls.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            _icsUrls.value = cleanUrls
            // Removes the imported events of URLs that are no longer configured; the visible list
            // is not republished at this point.
            importedByUrl.keys.retainAll(cleanUrls.toSet())
            importJob?.cancel()
            // Every church snapshot starts a fresh sync of all URLs, one after another. Only users
            // who may edit church details run the import, as in syncEventsFromIcs.
            if (_canEditChurchDetails.value) {
                // The task is built and invoked inside the launched job, so cancelling importJob
                // cancels it as well.
                importJob = viewModelScope.launch { ImportUrlsTask(cleanUrls, this@CalendarViewModel, churchId)() }
            }
        }
        eventListener?.remove()
        // Every update replaces nativeEvents and republishes the merged list.
        eventListener = databaseService.listenToEvents(churchId) { updatedEvents ->
            nativeEvents = updatedEvents
            publishEvents()
        }
        roomListener?.remove()
        // Rooms and reservations go straight into their flows, with no filtering.
        roomListener = databaseService.listenToChurchRooms(churchId) { _rooms.value = it }
        reservationListener?.remove()
        reservationListener = databaseService.listenToRoomReservations(churchId) { _reservations.value = it }
    }

    fun setViewMode(mode: CalendarViewMode) { _viewMode.value = mode }

    /**
     * A single-room booking with empty notes and a callback that does nothing.
     */
    fun createReservation(
        churchId: String,
        roomId: String,
        title: String,
        startDate: Timestamp,
        endDate: Timestamp
    ) {
        createReservations(churchId, listOf(roomId), title, "", startDate, endDate) {}
    }

    fun createReservations(
        churchId: String,
        roomIds: List<String>,
        title: String,
        notes: String,
        startDate: Timestamp,
        endDate: Timestamp,
        onSuccess: () -> Unit
    ) {
        // Ignores taps while another write is running. isWorking is reset in finally on every
        // path.
        if (_isWorking.value) return
        viewModelScope.launch {
            _isWorking.value = true
            _error.value = null
            try {
                // The churchId argument must match the church in the user's profile; a failed
                // require ends the call, and its message becomes error.
                require(_canReserveRooms.value && _churchId.value == churchId) { "Du hast keine Berechtigung, Räume zu reservieren." }
                require(title.isNotBlank() && roomIds.isNotEmpty() && startDate < endDate) { "Bitte prüfe Titel, Räume und Zeitraum." }
                // With no signed-in user, requireNotNull throws, and the message of that exception
                // ends up in error.
                val userId = requireNotNull(firebaseAuth.currentUser?.uid)
                val profile = firestore.collection("profiles").document(userId).get().await()
                // Every reservation from this call shares this value as bookingGroupId, which
                // reservationGroup later uses to load them together.
                val batchId = UUID.randomUUID().toString()
                val reservationReference = firestore.collection("churches").document(churchId).collection("roomReservations")
                // Duplicate room ids collapse to one booking; a room missing from _rooms throws
                // before commit, so nothing is written.
                val reservations = roomIds.distinct().map { roomId ->
                    val room = _rooms.value.firstOrNull { it.id == roomId } ?: throw IllegalArgumentException("Der Raum ist nicht mehr vorhanden.")
                    RoomReservation(
                        id = reservationReference.document().id,
                        churchId = churchId,
                        roomId = room.id,
                        bookingGroupId = batchId,
                        roomName = room.name,
                        title = title.trim(),
                        notes = notes,
                        startDate = startDate,
                        endDate = endDate,
                        reservedBy = userId,
                        reservedByName = profile.getString("fullName") ?: "Mitglied",
                        status = "confirmed",
                        createdAt = Timestamp.now()
                    )
                }
                RoomBookingService(firestore).commit(reservations, churchId)
                // onSuccess runs only if commit returns without throwing.
                onSuccess()
            } catch (exception: Exception) {
                _error.value = exception.message
            } finally {
                _isWorking.value = false
            }
        }
    }

    /**
     * Throws unless the server copy of the profile names this church and grants
     * canEditChurchDetails.
     */
    private suspend fun requireRoomManager(churchId: String) {
        val uid = requireNotNull(firebaseAuth.currentUser?.uid)
        // Source.SERVER makes the read fail when offline, rather than answer from the local cache.
        val profileDocument = firestore.collection("profiles").document(uid).get(Source.SERVER).await()
        // A profile document that cannot be mapped to UserProfile makes requireNotNull throw.
        val profile = requireNotNull(profileDocument.toObject(UserProfile::class.java))
        require(profileDocument.getString("churchId") == churchId && profile.hasPermission("canEditChurchDetails")) {
            "Du darfst die Räume dieser Gemeinde nicht verwalten."
        }
    }

    fun saveRoom(churchId: String, room: ChurchRoom, onSuccess: () -> Unit) {
        if (_isWorking.value) return
        viewModelScope.launch {
            _isWorking.value = true
            _error.value = null
            try {
                requireRoomManager(churchId)
                // A null capacity is allowed; otherwise the capacity must be at least 1.
                require(room.name.isNotBlank() && (room.capacity == null || room.capacity > 0)) { "Bitte prüfe Raumname und Kapazität." }
                val roomsReference = firestore.collection("churches").document(churchId).collection("rooms")
                // All rooms are read from the server so the name check below runs against current
                // data.
                val existingRooms = roomsReference.get(Source.SERVER).await().documents
                // Names are compared through roomNameKey, not as raw text.
                val newKey = roomNameKey(room.name)
                val currentDocument = existingRooms.firstOrNull { it.id == room.id }
                val existingName = currentDocument?.getString("name")?.let(::roomNameKey)
                // Passes when the edited room keeps its own key, or when no other room has the new
                // key; for example, saving room "r1" under a name whose key matches room "r2"
                // fails.
                require(
                    existingName == newKey ||
                        existingRooms.none { it.id != room.id && it.getString("name")?.let(::roomNameKey) == newKey }
                ) {
                    "Ein Raum mit diesem Namen ist bereits vorhanden. Bitte bearbeite den vorhandenen Raum."
                }
                // A blank id creates a new document with a generated id; a non-blank id is written
                // under that id even if no such room exists yet.
                val reference = roomsReference.document(room.id.ifBlank { roomsReference.document().id })
                // set without merge replaces the whole document; createdAt is kept when the room
                // already has one.
                reference.set(
                    room.copy(
                        churchId = churchId,
                        id = reference.id,
                        name = room.name.trim(),
                        details = room.details.trim(),
                        createdAt = room.createdAt ?: Timestamp.now()
                    )
                ).await()
                onSuccess()
            } catch (exception: Exception) {
                _error.value = exception.message
            } finally {
                _isWorking.value = false
            }
        }
    }

    /**
     * Goes through saveRoom with a callback that does nothing, so failures show up only in error;
     * fields not passed here take ChurchRoom's defaults.
     */
    fun addRoom(churchId: String, name: String, details: String) {
        saveRoom(churchId, ChurchRoom(name = name, details = details), {})
    }

    /**
     * Deletes only the room document. Its reservations are left as they are. This call has no
     * isWorking guard and does not clear error first.
     */
    fun deleteRoom(churchId: String, roomId: String) {
        viewModelScope.launch {
            try {
                // The permission check runs before the delete, so a failed check writes nothing.
                requireRoomManager(churchId)
                firestore.collection("churches").document(churchId).collection("rooms").document(roomId).delete().await()
            } catch (exception: Exception) { _error.value = exception.message }
        }
    }

    fun saveCalendarUrls(
        churchId: String,
        urls: List<String>,
        onSuccess: () -> Unit
    ) {
        if (_isWorking.value) return
        viewModelScope.launch {
            _isWorking.value = true
            _error.value = null
            try {
                // The churchId argument must be the user's current church, and a user must be
                // signed in.
                require(_churchId.value == churchId && firebaseAuth.currentUser != null) { "Tritt zuerst einer Gemeinde bei." }
                require(_canEditChurchDetails.value) { "Du darfst keine Kalender-Streams verwalten." }
                val cleanUrls = urls.map { it.trim() }.filter { it.isNotBlank() }.distinct()
                val allowedSchemes = listOf("http", "https")
                require(cleanUrls.all { url -> 
                    val uri = URI(url)
                    uri.scheme?.lowercase() in allowedSchemes && !uri.host.isNullOrBlank()
                }) {
                    "Bitte verwende vollständige http- oder https-Kalenderadressen."
                }
                val reference = firestore
                    .collection("churches")
                    .document(churchId)
                // Writes both fields: icsUrl holds the first URL, or an empty string when there
                // are none, which matches the fallback read in startListening. The church listener
                // then sees the change and starts a new sync.
                reference
                    .update(mapOf("icsUrls" to cleanUrls, "icsUrl" to (cleanUrls.firstOrNull() ?: "")))
                    .await()
                onSuccess()
            } catch (exception: Exception) {
                _error.value = exception.message
            } finally {
                _isWorking.value = false
            }
        }
    }

    /**
     * Imports one URL in its own coroutine, not in importJob, so a church snapshot does not cancel
     * it; it has no isWorking guard.
     */
    fun syncEventsFromIcs(url: String, churchId: String) {
        viewModelScope.launch {
            try {
                require(_canEditChurchDetails.value) { "Keine Berechtigung für den Kalenderimport." }
                val importedEvents = ICSParser.parse(url, churchId)
                // Replaces that URL's earlier events entirely.
                importedByUrl[url] = importedEvents
                importRoomReservations(importedEvents, churchId)
                // Publishing after the reservations also saves the updated map to the cache.
                publishEvents()
            } catch (exception: Exception) {
                _error.value = exception.message
            }
        }
    }

    /**
     * Uploads the image first, under the new event id. Then it writes the event and its room
     * reservations through one commit call. This call has no isWorking guard.
     */
    fun createEvent(
        churchId: String,
        title: String,
        description: String,
        startDate: Timestamp,
        endDate: Timestamp,
        location: String?,
        imageUri: Uri?,
        selectedRoomIds: List<String> = emptyList(),
        onSuccess: () -> Unit = {}
    ) {
        viewModelScope.launch {
            _isWorking.value = true
            try {
                // The calendar permission and the date order are checked before any upload.
                require(_canEditCalendar.value) { "Du hast keine Berechtigung, Termine zu erstellen." }
                require(startDate < endDate) { "Das Ende muss nach dem Beginn liegen." }
                val eventId = UUID.randomUUID().toString()
                var imageUrl: String? = null

                if (imageUri != null) {
                    val storageRef = storage.reference.child("churches/$churchId/events/$eventId.jpg")
                    storageRef.putFile(imageUri).await()
                    // The stored image value is whatever PrivateAccess.seal returns for the
                    // uploaded reference.
                    imageUrl = PrivateAccess.seal(storageRef)
                }

                val event = CalendarEvent(
                    id = eventId,
                    churchId = churchId,
                    title = title,
                    description = description,
                    startDate = startDate,
                    endDate = endDate,
                    createdAt = Timestamp.now(),
                    location = location,
                    imageUrl = imageUrl
                )
                val reservations = mutableListOf<RoomReservation>()
                // The reservation permission is only checked when rooms are selected; a room
                // missing from _rooms gets an empty room name here rather than an error.
                if (selectedRoomIds.isNotEmpty()) {
                    require(_canReserveRooms.value) { "Keine Berechtigung zum Reservieren der Räume." }
                    val uid = requireNotNull(firebaseAuth.currentUser?.uid)
                    val profile = firestore.collection("profiles").document(uid).get().await()
                    val reservationRef = firestore.collection("churches").document(churchId).collection("roomReservations")
                    selectedRoomIds.distinct().forEach { roomId ->
                        reservations += RoomReservation(
                            id = reservationRef.document().id, churchId = churchId, roomId = roomId, eventId = event.id,
                            roomName = rooms.value.firstOrNull { it.id == roomId }?.name.orEmpty(), title = title, notes = description,
                            startDate = startDate, endDate = endDate, reservedBy = uid,
                            reservedByName = profile.getString("fullName").orEmpty(),
                            status = "confirmed", createdAt = Timestamp.now()
                        )
                    }
                }

                // The event fields store an empty string in place of a null location or image
                // value.
                val uid = requireNotNull(firebaseAuth.currentUser?.uid)
                val fields = mapOf(
                    "churchId" to event.churchId, "title" to event.title, "description" to event.description,
                    "startDate" to startDate, "endDate" to endDate, "createdAt" to Timestamp.now(),
                    "createdBy" to uid, "location" to (location ?: ""), "imageUrl" to (imageUrl ?: "")
                )
                // Reservations and event fields go through one commit, keyed by the new event id.
                RoomBookingService(firestore).commit(reservations, churchId, eventId = event.id, fields = fields)
                onSuccess()
            } catch (e: Exception) { _error.value = e.message } finally { _isWorking.value = false }
        }
    }

    /**
     * Loads a reservation from the server, then every reservation that shares its eventId, or else
     * its bookingGroupId; one with neither returns a list holding only itself.
     */
    private suspend fun reservationGroup(churchId: String, reservationId: String): List<RoomReservation> {
        val collection = firestore.collection("churches").document(churchId).collection("roomReservations")
        // A missing document throws with the message "Required value was null.".
        val first = collection.document(reservationId).get(Source.SERVER).await().toObject(RoomReservation::class.java)
            ?: throw IllegalArgumentException("Required value was null.")
        val query = when {
            first.eventId != null -> collection.whereEqualTo("eventId", first.eventId)
            first.bookingGroupId != null -> collection.whereEqualTo("bookingGroupId", first.bookingGroupId)
            else -> null
        }
        // Each result takes its id from the document id, so objects whose stored id field differs
        // still map to the right document.
        return query?.get(Source.SERVER)?.await()?.documents?.map { document ->
            (document.toObject(RoomReservation::class.java) ?: throw IllegalArgumentException("Required value was null."))
                .copy(id = document.id)
        } ?: listOf(first.copy(id = reservationId))
    }

    fun deleteReservation(churchId: String, reservationId: String, onSuccess: () -> Unit = {}) {
        if (_isWorking.value) return
        viewModelScope.launch {
            _isWorking.value = true
            _error.value = null
            try {
                // The whole group is removed, not only the chosen reservation.
                val currentReservations = reservationGroup(churchId, reservationId)
                val eventId = currentReservations.firstOrNull()?.eventId
                RoomBookingService(firestore).commit(
                    bookings = emptyList(),
                    churchId = churchId,
                    eventId = eventId,
                    fields = if (eventId != null) emptyMap() else null,
                    removing = currentReservations
                )
                onSuccess()
            } catch (exception: Exception) {
                _error.value = exception.message
            } finally {
                _isWorking.value = false
            }
        }
    }

    fun updateReservation(
        churchId: String,
        reservation: RoomReservation,
        onSuccess: () -> Unit = {}
    ) {
        if (_isWorking.value) return
        viewModelScope.launch {
            _isWorking.value = true
            _error.value = null
            try {
                val currentReservations = reservationGroup(churchId, reservation.id)
                // groupedRoomIds carries the new room selection, and it may be empty only for a
                // reservation linked to an event.
                val selectedRoomIds = reservation.groupedRoomIds
                require(selectedRoomIds.isNotEmpty() || reservation.eventId != null) { "Bitte wähle mindestens einen Raum." }
                // Reuses the group's existing bookingGroupId, so the rewritten bookings stay
                // findable as one group.
                val reusableBatchId = currentReservations.firstOrNull()?.bookingGroupId ?: UUID.randomUUID().toString()
                val reservations = selectedRoomIds.distinct().map { roomId ->
                    val room = _rooms.value.firstOrNull { it.id == roomId } ?: throw IllegalArgumentException("Der Raum existiert nicht mehr.")
                    // A room that was already booked keeps its reservation id; a newly added room
                    // gets a random id.
                    val existingId = currentReservations.firstOrNull { it.roomId == roomId }?.id ?: UUID.randomUUID().toString()
                    reservation.copy(
                        id = existingId,
                        roomId = roomId,
                        roomName = room.name,
                        bookingGroupId = reusableBatchId.takeIf { reservation.eventId == null },
                        groupedRoomIds = emptyList()
                    )
                }
                // Event fields are only built for a linked reservation; a missing start or end
                // date throws there.
                val eventFields = reservation.eventId?.let {
                    mapOf(
                        "title" to reservation.title,
                        "description" to reservation.notes,
                        "startDate" to requireNotNull(reservation.startDate),
                        "endDate" to requireNotNull(reservation.endDate)
                    )
                }
                // The old group is passed as removing together with the new bookings in the same
                // commit.
                RoomBookingService(firestore).commit(
                    bookings = reservations,
                    churchId = churchId,
                    eventId = reservation.eventId,
                    fields = eventFields,
                    removing = currentReservations
                )
                onSuccess()
            } catch (exception: Exception) {
                _error.value = exception.message
            } finally {
                _isWorking.value = false
            }
        }
    }

    fun changeEvent(
        edited: CalendarEvent,
        deleting: Boolean,
        onSuccess: () -> Unit
    ) {
        if (_isWorking.value) return
        viewModelScope.launch {
            _isWorking.value = true
            _error.value = null
            try {
                val uid = requireNotNull(firebaseAuth.currentUser?.uid)
                // The top-level events document is the one checked here; deleting also removes the
                // copy under the church's events collection.
                val eventReference = firestore.collection("events").document(edited.id)
                // The event and the profile are both read from the server only.
                val current = eventReference.get(Source.SERVER).await()
                val profile = firestore.collection("profiles").document(uid).get(Source.SERVER).await()
                // The role is lowercased before the comparison below.
                val role = profile.getString("role").orEmpty().lowercase()
                val churchId = current.getString("churchId") ?: throw IllegalArgumentException("Required value was null.")
                // Allowed only for an existing, non-imported event in the user's church, and only
                // if the user has an admin or founder role or created the event.
                require(
                    current.exists() &&
                        profile.getString("churchId") == churchId &&
                        current.getBoolean("isImported") != true &&
                        (role in listOf("admin", "founder", "gründer") || current.getString("createdBy") == uid)
                ) { "Du darfst diesen Termin nicht ändern." }
                val reservationReference = firestore
                    .collection("churches")
                    .document(churchId)
                    .collection("roomReservations")
                // Linked reservations are read before the branch, because both deleting and
                // editing need them.
                val linked = reservationReference.whereEqualTo("eventId", edited.id).get(Source.SERVER).await()
                if (deleting) {
                    // One batch deletes the linked reservations, the top-level event and the
                    // church copy, so all of them are removed or none are.
                    firestore.batch().apply {
                        linked.documents.forEach { delete(it.reference) }
                        delete(eventReference)
                        delete(
                            firestore
                                .collection("churches")
                                .document(churchId)
                                .collection("events")
                                .document(edited.id)
                        )
                    }.commit().await()
                } else {
                    // The title must not be blank, and both dates must be set with the start
                    // before the end.
                    require(edited.title.isNotBlank() && edited.startDate != null && edited.endDate != null && edited.startDate < edited.endDate) { "Bitte prüfe Titel und Zeitraum." }
                    val currentReservations = linked.documents.map {
                        (it.toObject(RoomReservation::class.java) ?: throw IllegalArgumentException("Required value was null."))
                            .copy(id = it.id)
                    }
                    // A null roomIds on the edited event keeps the rooms that are booked now.
                    val roomIds = edited.roomIds ?: currentReservations.map { it.roomId }
                    // Without canReserveRooms, the set of rooms must stay the same; for example,
                    // rooms {a, b} edited to {a} fails.
                    require(_canReserveRooms.value || roomIds.toSet() == currentReservations.map { it.roomId }.toSet()) { "Du darfst die Raumauswahl nicht ändern." }
                    val fullName = profile.getString("fullName").orEmpty()
                    val reservations = roomIds.distinct().map { roomId ->
                        val room = _rooms.value.firstOrNull { it.id == roomId } ?: throw IllegalArgumentException("Der Raum existiert nicht mehr.")
                        // An existing booking keeps its id, reservedBy and createdAt; only its
                        // title, notes and dates change.
                        currentReservations.firstOrNull { it.roomId == roomId }?.copy(
                            title = edited.title,
                            notes = edited.description,
                            startDate = edited.startDate,
                            endDate = edited.endDate
                        ) ?: RoomReservation(
                            id = UUID.randomUUID().toString(),
                            churchId = churchId,
                            roomId = roomId,
                            eventId = edited.id,
                            roomName = room.name,
                            title = edited.title,
                            notes = edited.description,
                            startDate = edited.startDate,
                            endDate = edited.endDate,
                            reservedBy = uid,
                            reservedByName = fullName,
                            status = "confirmed",
                            createdAt = Timestamp.now()
                        )
                    }
                    // The edited bookings, the event fields and the old bookings go into one
                    // commit call.
                    RoomBookingService(firestore).commit(
                        bookings = reservations,
                        churchId = churchId,
                        eventId = edited.id,
                        fields = mapOf(
                            "title" to edited.title.trim(),
                            "description" to edited.description,
                            "startDate" to edited.startDate,
                            "endDate" to edited.endDate,
                            "location" to (edited.location ?: "")
                        ),
                        removing = currentReservations
                    )
                }
                onSuccess()
            } catch (exception: Exception) {
                _error.value = exception.message
            } finally {
                _isWorking.value = false
            }
        }
    }

    /**
     * Removes all five listeners and cancels the import job; the coroutines in viewModelScope are
     * cancelled by the ViewModel itself.
     */
    override fun onCleared() {
        super.onCleared()
        eventListener?.remove()
        roomListener?.remove()
        reservationListener?.remove()
        profileListener?.remove()
        churchListener?.remove()
        importJob?.cancel()
    }
}
