/*
 * Backs the church news feed screen. It keeps the signed-in user's profile, the church's posts,
 * church and channel lookups, notifications and per-post comments in state flows the UI collects,
 * and it writes posts, reactions, comments and poll votes to Firestore. Construction starts a
 * profile snapshot listener, and each time the profile's churchId changes that listener clears the
 * feed and reattaches the post, channel and notification listeners for the new church. Posts are
 * parsed from raw document maps, with missing church and channel names and images filled from the
 * cached church and channel maps; when those caches change later, refreshPostsWithCache patches
 * the posts already shown. A poll is stored either as a JSON string inside a poll-type attachments
 * entry or as a plain poll map, and both the vote transaction and parsePollFromDocument handle
 * both shapes.
 */
package com.garvetor.android.ui.screens.feed

import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.garvetor.android.data.model.AppNotification
import com.garvetor.android.data.model.Channel
import com.garvetor.android.data.model.Church
import com.garvetor.android.data.model.Comment
import com.garvetor.android.data.model.FeedPoll
import com.garvetor.android.data.model.FeedPost
import com.garvetor.android.data.model.PollOption
import com.garvetor.android.data.model.UserProfile
import com.garvetor.android.data.model.hasPermission
import com.garvetor.android.data.service.PrivateAccess
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * The dependencies default to the Firebase singletons, so a no-argument construction uses the
 * app's default Firebase instances, while callers can pass their own.
 */
class FeedViewModel(
    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val storage: FirebaseStorage = FirebaseStorage.getInstance()
) : ViewModel() {

    /**
     * Posts shown in the feed, newest first. The first-page load and the realtime listener replace
     * the whole list, loadMorePosts appends to it, and refreshPostsWithCache, loadComments and
     * addComment patch entries in place.
     */
    private val _posts = MutableStateFlow<List<FeedPost>>(emptyList())
    val posts: StateFlow<List<FeedPost>> = _posts.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    /**
     * Starts true so the first loadMorePosts is not blocked. After each page it stays true only
     * when the page held exactly pageSize documents: a page of 10 of 10 keeps it true, and a page
     * of 7 sets it false.
     */
    private val _hasMorePages = MutableStateFlow(true)
    val hasMorePages: StateFlow<Boolean> = _hasMorePages.asStateFlow()

    /**
     * Only the profile snapshot listener sets this. getChurchId reads the church from here, so
     * every church-scoped query sees no church until the first profile snapshot has been parsed.
     */
    private val _userProfile = MutableStateFlow<UserProfile?>(null)
    val userProfile: StateFlow<UserProfile?> = _userProfile.asStateFlow()

    /**
     * Recomputed with hasPermission("canPostNews") on each parsed profile snapshot, and forced to
     * false when parsing fails.
     */
    private val _canPostNews = MutableStateFlow(false)
    val canPostNews: StateFlow<Boolean> = _canPostNews.asStateFlow()

    /**
     * Mirrors the profile's role string. It falls back to "member" when the field is absent or the
     * snapshot cannot be parsed.
     */
    private val _role = MutableStateFlow("member")
    val role: StateFlow<String> = _role.asStateFlow()

    /**
     * Every church document, keyed by document id and loaded once at construction. It fills church
     * names and images on posts that lack them and is copied onto new posts in createPost.
     */
    private val _churches = MutableStateFlow<Map<String, Church>>(emptyMap())
    val churches: StateFlow<Map<String, Church>> = _churches.asStateFlow()

    /**
     * Channels keyed by id. The entries are the church's channels from the channel listener, plus
     * single channels that fetchChannelLogo adds when a post tags one not yet cached.
     */
    private val _channels = MutableStateFlow<Map<String, Channel>>(emptyMap())
    val channels: StateFlow<Map<String, Channel>> = _channels.asStateFlow()

    /**
     * Set by checkForUnreadNotifications and by the notification listener, and reset to 0 by
     * markNotificationsAsRead after its batch commits.
     */
    private val _notificationsUnreadCount = MutableStateFlow(0)
    val notificationsUnreadCount: StateFlow<Int> = _notificationsUnreadCount.asStateFlow()

    private val _notifications = MutableStateFlow<List<AppNotification>>(emptyList())
    val notifications: StateFlow<List<AppNotification>> = _notifications.asStateFlow()

    /**
     * Comments per post id, in ascending creation order. A post id appears only after loadComments
     * has run for it.
     */
    private val _comments = MutableStateFlow<Map<String, List<Comment>>>(emptyMap())
    val comments: StateFlow<Map<String, List<Comment>>> = _comments.asStateFlow()

    private val _isCommentSheetVisible = MutableStateFlow(false)
    val isCommentSheetVisible: StateFlow<Boolean> = _isCommentSheetVisible.asStateFlow()

    /**
     * Registrations are kept so each listener can be removed before it is replaced, and so all of
     * them can be removed in onCleared.
     */
    private var feedListener: ListenerRegistration? = null
    private var profileListener: ListenerRegistration? = null
    private var notificationListener: ListenerRegistration? = null
    private var channelListener: ListenerRegistration? = null
    /**
     * Pagination cursor: the raw last document of the most recent page. It becomes null after an
     * empty page, and loadMorePosts then returns at once.
     */
    private var lastDocument: DocumentSnapshot? = null
    /**
     * Size of the first page, of each following page and of the realtime listener's window.
     */
    private val pageSize = 10

    /**
     * The uid of the Firebase Auth user, or null when nobody is signed in.
     */
    private fun getCurrentUserId(): String? = try {
        firebaseAuth.currentUser?.uid
    } catch (e: Exception) {
        null
    }

    /**
     * Null until a profile snapshot arrives. It can also be an empty string, because the profile
     * listener stores "" when the churchId field is missing.
     */
    private fun getChurchId(): String? = try {
        _userProfile.value?.churchId
    } catch (e: Exception) {
        null
    }

    /**
     * One-shot load of the newest page for the user's church; unlike listenToPosts it does not
     * keep listening. Without a church it shows an empty feed and reports that there are no more
     * pages.
     */
    fun loadPosts() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val currentChurchId = getChurchId()
                if (currentChurchId.isNullOrBlank()) {
                    _posts.value = emptyList()
                    _hasMorePages.value = false
                    return@launch
                }
                val firstPage = firestore.collection("posts")
                    .orderBy("createdAt", Query.Direction.DESCENDING)
                    .whereEqualTo("churchId", currentChurchId)
                    .limit(pageSize.toLong())
                    .get()
                    .await()
                // mapNotNull drops documents that fail to parse, so a page can show fewer posts
                // than it fetched, while the page-size check below still counts raw documents.
                val posts = firstPage.documents.mapNotNull { buildFeedPostFromDocument(it) }
                _posts.value = posts
                // The cursor is the last raw document, not the last parsed post, so skipped
                // documents do not shift where the next page starts.
                lastDocument = firstPage.documents.lastOrNull()
                // A page of exactly pageSize with nothing after it still reports true; the next
                // loadMorePosts then gets zero documents and sets this to false.
                _hasMorePages.value = firstPage.documents.size == pageSize
            } catch (e: Exception) {
                // On failure the feed is emptied, while lastDocument and hasMorePages keep their
                // earlier values.
                e.printStackTrace()
                _posts.value = emptyList()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Attaches a realtime listener to the newest pageSize posts of the user's church. It first
     * removes any earlier feed listener, so only one stays registered. The profile listener calls
     * this whenever the church changes.
     */
    fun listenToPosts() {
        stopRealtimeUpdates()
        val currentChurchId = getChurchId()
        if (currentChurchId.isNullOrBlank()) {
            _posts.value = emptyList()
            _hasMorePages.value = false
            return
        }
        // Each snapshot replaces the whole post list with the current newest page and moves the
        // cursor to its end. Posts appended by loadMorePosts are therefore replaced by the first
        // page whenever this listener fires.
        feedListener = firestore.collection("posts")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .whereEqualTo("churchId", currentChurchId)
            .limit(pageSize.toLong())
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // After an error the current posts stay as they are. Firestore stops a
                    // listener that reports an error, so this registration delivers no further
                    // snapshots.
                    Log.e("FeedViewModel", "Realtime update error: ${error.message}")
                    return@addSnapshotListener
                }
                if (snapshot != null) {
                    val posts = snapshot.documents.mapNotNull { buildFeedPostFromDocument(it) }
                    _posts.value = posts
                    lastDocument = snapshot.documents.lastOrNull()
                    _hasMorePages.value = snapshot.documents.size == pageSize
                    Log.d("FeedViewModel", "Realtime update: ${posts.size} posts")
                }
            }
    }

    /**
     * Appends the page after lastDocument. It returns at once while a page is loading, after a
     * short page, or before any page has set a cursor.
     */
    fun loadMorePosts() {
        if (_isLoadingMore.value || !_hasMorePages.value || lastDocument == null) return

        viewModelScope.launch {
            _isLoadingMore.value = true
            try {
                val currentChurchId = getChurchId()
                if (currentChurchId != null) {
                    // startAfter continues strictly after the cursor document under the same
                    // church filter and createdAt ordering, so the cursor's own post is not
                    // fetched again.
                    val nextPage = firestore.collection("posts")
                        .whereEqualTo("churchId", currentChurchId)
                        .orderBy("createdAt", Query.Direction.DESCENDING)
                        .startAfter(lastDocument!!)
                        .limit(pageSize.toLong())
                        .get()
                        .await()

                    val newPosts = nextPage.documents.mapNotNull { buildFeedPostFromDocument(it) }
                    // The page is added at the end of the list in query order, so the list stays
                    // newest first overall.
                    _posts.value = _posts.value + newPosts
                    lastDocument = nextPage.documents.lastOrNull()
                    _hasMorePages.value = nextPage.documents.size == pageSize
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * Public entry point for listenToPosts, which itself removes any earlier listener before
     * attaching a new one.
     */
    fun startRealtimeUpdates() {
        listenToPosts()
    }

    /**
     * Only detaches the listener; the posts already loaded stay in the list.
     */
    fun stopRealtimeUpdates() {
        feedListener?.remove()
        feedListener = null
    }

    /**
     * Turns one post document into a FeedPost, or returns null when the document has no data or
     * parsing throws. Church and channel display fields are taken first from the post's stored
     * values, then from the cached church or channel, and for posts without a tagged channel
     * finally from the author's name and image. A tagged channel missing from the cache starts
     * fetchChannelLogo, whose result reaches the post later through refreshPostsWithCache.
     */
    private fun buildFeedPostFromDocument(doc: com.google.firebase.firestore.DocumentSnapshot): FeedPost? {
        return try {
            val data = doc.data ?: return null
            
            val cId = data["churchId"] as? String ?: ""
            // Blank ids count as no channel. createPost stores "" for untagged posts, and this
            // check turns it back into null.
            val taggedChannelId = (data["taggedChannelId"] as? String)?.takeIf { it.isNotBlank() }
            
            var churchName = data["churchName"] as? String
            var churchImageUrl = data["churchImageUrl"] as? String
            
            // Ensure church data is present by using cached info if available
            _churches.value[cId]?.let { church ->
                if (churchName.isNullOrBlank()) churchName = church.name
                if (churchImageUrl.isNullOrBlank()) churchImageUrl = church.imageUrl
            }
            
            // Only the cache as it stands at parse time is used. A miss starts an asynchronous
            // fetch and yields null here, so the channel name and icon can appear later.
            val cachedChannel = taggedChannelId?.let { id ->
                val existing = _channels.value[id]
                if (existing == null) {
                    fetchChannelLogo(id)
                }
                existing
            }
            
            var channelImageUrl = data["channelImageUrl"] as? String
            
            // Without a stored channel image, use the author's image unless it is the church image;
            // otherwise fall back to the channel's logo from the live cache.
            if (channelImageUrl.isNullOrBlank() && taggedChannelId != null) {
                // Example: a channel post without channelImageUrl whose authorImageUrl holds the
                // channel image written by createPost takes that URL. If it equals the church
                // image it is skipped, and the cached channel icon is tried next.
                val rawAuthorImg = data["authorImageUrl"] as? String ?: data["avatarUrl"] as? String
                if (rawAuthorImg != churchImageUrl) {
                    channelImageUrl = rawAuthorImg
                }
            }
            if (channelImageUrl.isNullOrBlank()) {
                channelImageUrl = cachedChannel?.icon
            }
            
            var taggedChannelName = data["taggedChannelName"] as? String
            if (taggedChannelName.isNullOrBlank()) {
                taggedChannelName = cachedChannel?.name
            }
            
            // Final fallback logic
            if (taggedChannelId == null) {
                // For posts with no channel, a missing church name or image falls back to the
                // author's. refreshPostsWithCache treats values equal to the author's as
                // replaceable, so a later church cache can still overwrite them.
                if (churchName.isNullOrBlank()) churchName = data["authorName"] as? String ?: ""
                if (churchImageUrl.isNullOrBlank()) {
                    churchImageUrl = data["authorImageUrl"] as? String ?: data["avatarUrl"] as? String
                }
            }

            // Entries that are not strings are dropped from the list fields, rather than the whole
            // post failing.
            val mediaUrls = (data["mediaUrls"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
            val attachmentUrls = (data["attachmentUrls"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
            val attachmentsRaw = data["attachments"] as? List<*>
            // Attachment objects with a url entry are merged with the plain attachmentUrls list
            // and duplicates removed. For example, [a, b] plus objects with urls b and c gives [a,
            // b, c].
            val attachmentUrlsFromObjects = attachmentsRaw
                ?.mapNotNull { it as? Map<*, *> }
                ?.mapNotNull { it["url"] as? String }
                ?: emptyList()
            val mergedAttachmentUrls = (attachmentUrls + attachmentUrlsFromObjects).distinct()
            // Each attachment map keeps only the entries whose key and value are both strings, so
            // a poll entry keeps its type and json strings. The result is null when the post has
            // no attachments field.
            val parsedAttachments = attachmentsRaw
                ?.mapNotNull { it as? Map<*, *> }
                ?.map { map ->
                    map.entries
                        .mapNotNull { (key, value) ->
                            val stringKey = key as? String ?: return@mapNotNull null
                            val stringValue = value as? String ?: return@mapNotNull null
                            stringKey to stringValue
                        }
                        .toMap()
                }
            
            Log.d("FeedViewModel", "Processing post ${doc.id}")
            Log.d("FeedViewModel", "Post data keys: ${data.keys}")
            // createdAt falls back to the current time when missing. commentCount accepts Long,
            // Int, Double or a numeric string, because Firestore returns stored integers as Long;
            // any other type gives 0.
            FeedPost(
                id = doc.id,
                authorId = data["authorId"] as? String ?: "",
                authorName = data["authorName"] as? String ?: "Unknown",
                authorImageUrl = data["authorImageUrl"] as? String ?: data["avatarUrl"] as? String,
                churchId = cId,
                subject = data["subject"] as? String ?: "",
                content = data["content"] as? String ?: "",
                createdAt = data["createdAt"] as? Timestamp ?: Timestamp.now(),
                imageUrl = data["imageUrl"] as? String,
                documentUrl = data["documentUrl"] as? String,
                documentName = data["documentName"] as? String,
                videoUrl = data["videoUrl"] as? String,
                channel = data["channel"] as? String,
                reactions = (data["reactions"] as? Map<*, *>)?.mapNotNull { (k, v) ->
                    if (v is String) k as String to v else null
                }?.toMap() ?: emptyMap(),
                commentCount = when (val count = data["commentCount"]) {
                    is Long -> count.toInt()
                    is Int -> count
                    is Double -> count.toInt()
                    is String -> count.toIntOrNull() ?: 0
                    else -> 0
                },
                poll = parsePollFromDocument(data),
                churchName = churchName ?: "",
                churchImageUrl = churchImageUrl,
                taggedChannelId = taggedChannelId,
                taggedChannelName = taggedChannelName,
                channelImageUrl = channelImageUrl,
                mediaUrls = mediaUrls,
                attachmentUrls = mergedAttachmentUrls,
                attachments = parsedAttachments
            ).also { post ->
                Log.d("FeedViewModel", "Post ${doc.id} parsed with poll: ${post.poll != null}")
                if (post.poll != null) {
                    Log.d("FeedViewModel", "Poll question: ${post.poll.question}, options: ${post.poll.options.size}")
                }
                if (post.documentUrl != null || post.attachmentUrls.isNotEmpty()) {
                    Log.d("FeedViewModel", "Post ${post.id} has documents: docUrl=${post.documentUrl}, attachmentUrls=${post.attachmentUrls}, docName=${post.documentName}")
                }
            }
        } catch (e: Exception) {
            // An exception drops only this document. Callers use mapNotNull, so the rest of the
            // page is still shown.
            e.printStackTrace()
            null
        }
    }

    /**
     * Listens to the signed-in user's profile document. When nobody is signed in it returns
     * without listening, and the profile, church and feed state stay empty.
     */
    private fun loadUserProfile() {
        val userId = getCurrentUserId() ?: return
        
        // Remove existing listener to avoid duplicates
        profileListener?.remove()
        
        try {
            profileListener = firestore.collection("profiles")
                .document(userId)
                .addSnapshotListener { doc, error ->
                    if (error != null) {
                        error.printStackTrace()
                        return@addSnapshotListener
                    }
                    
                    if (doc != null && doc.exists()) {
                        try {
                            val data = doc.data ?: return@addSnapshotListener
                            // Read before the profile is replaced, so a church change can be
                            // detected below. On the first snapshot it is null while cId is never
                            // null, so the first snapshot always counts as a change and starts the
                            // church-scoped listeners.
                            val oldChurchId = _userProfile.value?.churchId
                            
                            val roleValue = data["role"] as? String ?: "member"
                            _role.value = roleValue
                            // A missing churchId becomes "", which the church-scoped loaders treat
                            // as no church and answer with empty data.
                            val cId = data["churchId"] as? String ?: ""
                            val uName = data["username"] as? String ?: ""
                            val fName = data["fullName"] as? String ?: ""
                            // Here avatarUrl is preferred over profileImageUrl, while createPost
                            // and addComment prefer profileImageUrl.
                            val pImage = data["avatarUrl"] as? String ?: data["profileImageUrl"] as? String
                            
                            val cPerms = data["customPermissions"] as? Map<String, Boolean> ?: emptyMap()
                            val pValidUntil = data["permissionsValidUntil"] as? Timestamp
                            
                            // The profile must be stored before the reload below, because
                            // listenToPosts, loadChannelLogos and listenToNotifications all read
                            // the church from it.
                            _userProfile.value = UserProfile(
                                id = userId,
                                username = uName,
                                fullName = fName,
                                role = roleValue,
                                churchId = cId,
                                profileImageUrl = pImage,
                                createdAt = data["createdAt"] as? com.google.firebase.Timestamp ?: com.google.firebase.Timestamp.now(),
                                customPermissions = cPerms,
                                permissionsValidUntil = pValidUntil
                            )
                            
                            // If church changed, reload all church-specific data
                            if (cId != oldChurchId) {
                                // The previous church's posts and channels are cleared first, so
                                // nothing from it is shown or used as a cache while the new
                                // listeners start.
                                _posts.value = emptyList()
                                _channels.value = emptyMap()
                                // Reset to true so pagination can resume once the new listener
                                // delivers its first page.
                                _hasMorePages.value = true
                                listenToPosts()
                                loadChannelLogos()
                                // The notification query filters by user rather than church, but
                                // it is only started here when a church is set.
                                if (cId.isNotBlank()) {
                                    listenToNotifications()
                                }
                            }
                            
                            // Post news permission logic
                            @Suppress("UNCHECKED_CAST")
                            val customPerms = data["customPermissions"] as? Map<String, Boolean>
                            val permissionsValidUntil = data["permissionsValidUntil"] as? com.google.firebase.Timestamp
                            val isExpired = permissionsValidUntil?.toDate()?.before(java.util.Date()) == true
                            
                            // hasPermission is applied to the profile built above, so the flag
                            // follows the same snapshot.
                            _canPostNews.value = _userProfile.value?.let { profile ->
                                profile.hasPermission("canPostNews")
                            } ?: false
                            
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // If a snapshot fails to parse, the role falls back to member and
                            // posting is not allowed, while the previous profile stays in place.
                            _role.value = "member"
                            _canPostNews.value = false
                        }
                    }
                }
        } catch (e: Exception) {
            // Catches failures while registering the listener; errors that happen later arrive
            // through the error parameter above.
            e.printStackTrace()
        }
    }

    /**
     * Loads every church once, without a listener, and then patches the posts already shown with
     * the church names and images.
     */
    private fun loadChurches() {
        viewModelScope.launch {
            try {
                val snapshot = firestore.collection("churches").get().await()
                val churchMap = snapshot.documents.mapNotNull { doc ->
                    try {
                        val data = doc.data ?: return@mapNotNull null
                        // Normalize imageUrl - try multiple field names
                        val imageUrl = (data["logoUrl"] as? String)
                            ?: (data["imageUrl"] as? String)
                            ?: (data["avatarUrl"] as? String)
                        doc.id to Church(
                            id = doc.id,
                            name = data["name"] as? String ?: "",
                            description = data["description"] as? String,
                            imageUrl = if (!imageUrl.isNullOrBlank()) imageUrl else null,
                            address = data["address"] as? String,
                            phone = data["phone"] as? String,
                            website = data["website"] as? String
                        )
                    } catch (e: Exception) {
                        // A church that fails to parse is left out, and the others are still
                        // cached.
                        e.printStackTrace()
                        null
                    }
                }.toMap()
                
                // Posts parsed before this load finished got no church fallback; the refresh below
                // fills those gaps.
                _churches.value = churchMap

                // Refresh posts with newly available church data
                refreshPostsWithCache()
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure the cache is empty, and posts keep whatever church data they stored.
                _churches.value = emptyMap()
            }
        }
    }

    /**
     * Listens to every channel of the user's church and replaces the channel cache on each
     * snapshot. The new map holds only these channels, so channels added one by one through
     * fetchChannelLogo drop out until a post that tags them is parsed again.
     */
    private fun loadChannelLogos() {
        channelListener?.remove()
        val currentChurchId = getChurchId()
        if (currentChurchId.isNullOrBlank()) {
            _channels.value = emptyMap()
            return
        }

        channelListener = firestore.collection("channels")
            .whereEqualTo("churchId", currentChurchId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                // When joinMode is absent it falls back to the isPublic flag: true gives "public",
                // and anything else gives "invite".
                val map = snapshot?.documents?.mapNotNull { doc ->
                    Channel(
                        id = doc.id,
                        name = doc.getString("name") ?: "",
                        description = doc.getString("description") ?: "",
                        icon = doc.getString("logoUrl"),
                        churchId = doc.getString("churchId") ?: "",
                        memberIds = (doc.get("memberIds") as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                        createdBy = doc.getString("createdBy") ?: "",
                        writerIds = (doc.get("writerIds") as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                        joinMode = doc.getString("joinMode")
                            ?: if (doc.getBoolean("isPublic") == true) "public" else "invite",
                        inviteCode = doc.getString("inviteCode"),
                        filesEnabled = doc.getBoolean("filesEnabled") ?: false
                    )
                }?.associateBy { it.id } ?: emptyMap()
                
                _channels.value = map
                
                // Refresh posts to apply newly loaded channel logos
                refreshPostsWithCache()
            }
    }

    /**
     * Fetches one channel by id, for posts that tag a channel missing from the cache. It looks in
     * channels first and then in groups, and adds a Channel with the name, description and icon to
     * the cache.
     */
    private fun fetchChannelLogo(channelId: String) {
        // Blank ids and ids already cached cause no read.
        if (channelId.isBlank() || _channels.value.containsKey(channelId)) return
        
        viewModelScope.launch {
            try {
                // Try 'channels' first, then 'groups'
                var doc = firestore.collection("channels").document(channelId).get().await()
                if (!doc.exists()) {
                    doc = firestore.collection("groups").document(channelId).get().await()
                }
                
                if (doc.exists()) {
                    val data = doc.data
                    val name = data?.get("name") as? String ?: ""
                    // The first image field present as a string wins, even if it is blank; takeIf
                    // then turns a blank value into no icon rather than trying the next field.
                    val logoUrl = listOf("logoUrl", "groupImageUrl", "imageUrl", "avatarUrl").firstNotNullOfOrNull { key ->
                        data?.get(key) as? String
                    }?.takeIf { it.isNotBlank() }
                    
                    val newChannel = Channel(
                        id = doc.id,
                        name = name,
                        description = data?.get("description") as? String ?: "",
                        icon = logoUrl
                    )
                    // Update the map so the post can see it via refresh
                    _channels.value = _channels.value + (doc.id to newChannel)
                    // Posts parsed before this fetch completed get the channel name and icon
                    // through the refresh.
                    refreshPostsWithCache()
                }
            } catch (e: Exception) {
                // Failures are only logged, and the post keeps showing without the channel's name
                // or icon.
                Log.e("FeedViewModel", "Error fetching individual channel logo ($channelId): ${e.message}")
            }
        }
    }

    /**
     * Re-applies the church and channel caches to the posts already in the list, without reading
     * documents again. Channel fields are replaced only when empty. Church fields are also
     * replaced when they equal the author's own name or image, the last fallback
     * buildFeedPostFromDocument uses; for example, a personal post whose churchName equals its
     * authorName gets the cached church name, while a stored church name is kept.
     */
    private fun refreshPostsWithCache() {
        val currentPosts = _posts.value
        // Before the first page arrives there is nothing to patch, and posts parsed later read the
        // caches directly.
        if (currentPosts.isEmpty()) return
        
        val updatedPosts = currentPosts.map { post ->
            val church = _churches.value[post.churchId]
            val channel = post.taggedChannelId?.let { _channels.value[it] }
            
            // Only override church data that is empty or merely the author's
            // name/avatar fallback, so data stored on the post itself is kept.
            val isChurchMissing = post.churchName.isBlank() || post.churchName == post.authorName
            val isChurchImageMissing = post.churchImageUrl.isNullOrBlank() || post.churchImageUrl == post.authorImageUrl
            
            // When the church is not cached, the church fields keep their current values, so this
            // refresh never blanks them.
            post.copy(
                churchName = if (isChurchMissing) church?.name ?: post.churchName else post.churchName,
                churchImageUrl = if (isChurchImageMissing) church?.imageUrl ?: post.churchImageUrl else post.churchImageUrl,
                taggedChannelName = if (post.taggedChannelName.isNullOrBlank()) channel?.name else post.taggedChannelName,
                channelImageUrl = if (post.channelImageUrl.isNullOrBlank()) channel?.icon else post.channelImageUrl
            )
        }
        _posts.value = updatedPosts
    }

    /**
     * One-shot count of the user's unread notifications, taken as the number of matching
     * documents.
     */
    fun checkForUnreadNotifications() {
        viewModelScope.launch {
            try {
                val userId = getCurrentUserId() ?: return@launch
                val snapshot = firestore.collection("notifications")
                    .whereEqualTo("userId", userId)
                    .whereEqualTo("read", false)
                    .get()
                    .await()
                _notificationsUnreadCount.value = snapshot.documents.size
            } catch (e: Exception) {
                // Errors are ignored
            }
        }
    }

    /**
     * Marks all of the user's unread notifications as read in one batch. The local count is set to
     * 0 only after the commit succeeds, and the notification list itself updates through the
     * notification listener.
     */
    fun markNotificationsAsRead() {
        viewModelScope.launch {
            try {
                val userId = getCurrentUserId() ?: return@launch
                val unreadNotifications = firestore.collection("notifications")
                    .whereEqualTo("userId", userId)
                    .whereEqualTo("read", false)
                    .get()
                    .await()

                val batch = firestore.batch()
                for (doc in unreadNotifications.documents) {
                    batch.update(doc.reference, "read", true)
                }
                batch.commit().await()
                _notificationsUnreadCount.value = 0
            } catch (e: Exception) {
                // Errors are ignored
            }
        }
    }

    /**
     * Listens to all of the user's notifications and replaces any earlier listener. The list keeps
     * the 50 newest by createdAt, while the unread count covers every notification received, so it
     * can exceed the unread ones in the list.
     */
    fun listenToNotifications() {
        val userId = getCurrentUserId() ?: return
        notificationListener?.remove()
        // A listener error gives a null snapshot, which empties the list and sets the count to 0.
        // Documents that do not map to AppNotification are skipped, and each item's id is set to
        // its document id.
        notificationListener = firestore.collection("notifications")
            .whereEqualTo("userId", userId)
            .addSnapshotListener { snapshot, _ ->
                val list = snapshot?.documents?.mapNotNull { doc ->
                    doc.toObject(AppNotification::class.java)?.copy(id = doc.id)
                } ?: emptyList()
                
                _notifications.value = list
                    .sortedByDescending { it.createdAt }
                    .take(50)
                
                _notificationsUnreadCount.value = list.count { !it.read }
            }
    }

    fun setCommentSheetVisible(visible: Boolean) {
        _isCommentSheetVisible.value = visible
    }

    /**
     * Uploads a file to Storage under posts/<churchId>/ with a random UUID name, and returns the
     * value PrivateAccess.seal gives for the reference. The folder argument is only checked
     * against the two allowed names and does not appear in the path. It throws
     * IllegalStateException when there is no church or the folder is not allowed, and any upload
     * failure propagates to the caller.
     */
    suspend fun uploadFile(uri: Uri, folder: String, mimeType: String? = null): String {
        // A null or unrecognised MIME type yields no extension. For example, image/jpeg gives
        // "<uuid>.jpg", while null gives just "<uuid>".
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        val fileName = "${UUID.randomUUID()}${if (extension != null) ".$extension" else ""}"
        val churchId = getChurchId() ?: throw IllegalStateException("Bitte tritt zuerst einer Gemeinde bei.")
        if (folder !in listOf("post_images", "post_documents")) {
            throw IllegalStateException("Unbekannter Uploadbereich.")
        }
        val scopedFolder = "posts/$churchId"
        val ref = storage.reference.child("$scopedFolder/$fileName")

        // The content type is set only when a MIME type is given.
        val metadata = StorageMetadata.Builder().apply {
            mimeType?.let { setContentType(it) }
        }.build()

        ref.putFile(uri, metadata).await()
        return PrivateAccess.seal(ref)
    }

    /**
     * Writes a new post for the user's church. When a channel id and name are given, the stored
     * author name and image are the channel's, while authorId is still the user's. Both callbacks
     * run from the coroutine after the write, and neither runs when nobody is signed in.
     */
    fun createPost(
        subject: String,
        content: String,
        imageUrl: String? = null,
        documentUrl: String? = null,
        documentName: String? = null,
        mediaUrls: List<String> = emptyList(),
        attachmentUrls: List<String> = emptyList(),
        attachments: List<Map<String, String>> = emptyList(),
        channelId: String? = null,
        channelName: String? = null,
        channelImageUrl: String? = null,
        poll: FeedPoll? = null,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val userId = getCurrentUserId() ?: return@launch
                // The author's name is read from the stored profile document, not from the cached
                // profile.
                val userDoc = firestore.collection("profiles").document(userId).get().await()
                val authorName = userDoc.getString("fullName") ?: "Unknown"
                
                // Get current user's own profile image (used for personal posts)
                val authorImageUrl = (userDoc.getString("profileImageUrl") ?: userDoc.getString("avatarUrl"))
                
                // Without a church, the post is stored with an empty churchId and with empty
                // church name and image.
                val churchId = getChurchId() ?: ""
                val church = _churches.value[churchId]
                // Example: "#news" or "@news " both become "news". The prefixes are removed in
                // that order, so "@#news" keeps its "#".
                val cleanedChannelName = channelName?.removePrefix("#")?.removePrefix("@")?.trim()

                // Church name and image are copied onto the post at write time from the church
                // cache, with empty strings when absent. taggedChannelId is stored as "" for
                // untagged posts.
                val postData = hashMapOf<String, Any?>(
                    "authorId" to userId,
                    "authorName" to (if (channelId != null && cleanedChannelName != null) cleanedChannelName else authorName),
                    "authorImageUrl" to if (channelId != null && channelImageUrl != null) channelImageUrl else authorImageUrl,
                    "churchId" to churchId,
                    "churchName" to (church?.name ?: ""),
                    "churchImageUrl" to (church?.imageUrl ?: ""),
                    
                    "subject" to subject,
                    "content" to content,
                    "createdAt" to Timestamp.now(),
                    "imageUrl" to imageUrl,
                    "documentUrl" to documentUrl,
                    "documentName" to documentName,
                    "taggedChannelId" to (channelId ?: ""),
                    "taggedChannelName" to (cleanedChannelName ?: ""),
                    "channelImageUrl" to channelImageUrl,
                    "reactions" to emptyMap<String, String>(),
                    "commentCount" to 0,

                    "mediaUrls" to mediaUrls,
                    "attachmentUrls" to attachmentUrls,
                    "attachments" to attachments
                )

                // A poll is stored as a JSON string in an extra poll-type entry of attachments,
                // the shape that voteForPoll and parsePollFromDocument read first.
                if (poll != null) {
                    val pollJson = JSONObject().apply {
                        put("question", poll.question)
                        put("allowMultipleAnswers", poll.allowMultipleAnswers)
                        val optionsJson = JSONArray()
                        poll.options.forEach { option ->
                            optionsJson.put(JSONObject().apply {
                                put("id", option.id)
                                put("text", option.text)
                                put("voterIds", JSONArray(option.voterIds))
                            })
                        }
                        put("options", optionsJson)
                        // endsAt is written as a UTC timestamp to the second, so 0 ms becomes
                        // "1970-01-01T00:00:00Z". parsePollFromDocument reads it back with a
                        // pattern that accepts the Z zone.
                        poll.endsAt?.let { endsAtMillis ->
                            val isoFormatter = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US).apply {
                                timeZone = java.util.TimeZone.getTimeZone("UTC")
                            }
                            put("endsAt", isoFormatter.format(java.util.Date(endsAtMillis)))
                        }
                    }
                    
                    // Replaces the attachments value set above with the caller's attachments plus
                    // the poll entry at the end.
                    postData["attachments"] = attachments + mapOf(
                        "type" to "poll",
                        "json" to pollJson.toString()
                    )
                }

                // add lets Firestore generate the post id. The new post reaches the feed through
                // the realtime listener; it is not inserted locally.
                firestore.collection("posts").add(postData).await()
                onSuccess()
            } catch (e: Exception) {
                Log.e("FeedViewModel", "Error creating post: ${e.message}")
                onError(e.message ?: "Failed to create post")
            }
        }
    }

    /**
     * Toggles the user's reaction, stored as a map from user id to emoji, so each user has at most
     * one reaction per post. If the stored emoji equals the new one the user's entry is deleted;
     * otherwise it is set. For example, stored {u: thumbs} with emoji thumbs removes u, while
     * emoji heart sets u to heart.
     */
    fun toggleReaction(postId: String, emoji: String) {
        viewModelScope.launch {
            try {
                val userId = getCurrentUserId() ?: return@launch
                val postRef = firestore.collection("posts").document(postId)

                // The dotted path reactions.<userId> changes only that user's entry. The
                // transaction re-runs if the post changes between its read and its write. The
                // local post list is not updated here; the change arrives through the feed
                // listener.
                firestore.runTransaction { transaction ->
                    val snapshot = transaction.get(postRef)
                    val currentReactions = snapshot.get("reactions") as? Map<String, String> ?: emptyMap()

                    if (currentReactions[userId] == emoji) {
                        // Remove reaction
                        transaction.update(postRef, "reactions.$userId", com.google.firebase.firestore.FieldValue.delete())
                    } else {
                        // Add/Update reaction
                        transaction.update(postRef, "reactions.$userId", emoji)
                    }
                }.await()

            } catch (e: Exception) {
                Log.e("FeedViewModel", "Error toggling reaction: ${e.message}")
            }
        }
    }

    /**
     * Reads all comments of a post in creation order and stores them under the post id, replacing
     * any earlier list. The feed's commentCount for that post is corrected to the number of
     * comments read.
     */
    fun loadComments(postId: String) {
        viewModelScope.launch {
            try {
                val snapshot = firestore.collection("posts").document(postId)
                    .collection("comments")
                    .orderBy("createdAt", Query.Direction.ASCENDING)
                    .get()
                    .await()

                val commentsList = snapshot.documents.mapNotNull { doc ->
                    doc.data?.let { data ->
                        Comment(
                            id = doc.id,
                            postId = postId,
                            authorId = data["authorId"] as? String ?: "",
                            authorName = data["authorName"] as? String ?: "Unknown",
                            authorAvatarUrl = data["authorAvatarUrl"] as? String,
                            content = data["content"] as? String ?: "",
                            createdAt = data["createdAt"] as? Timestamp ?: Timestamp.now()
                        )
                    }
                }

                // Update the post's comment count in the 'posts' list
                val currentPosts = _posts.value.toMutableList()
                // A post that is not in the current list is left alone, but its comments are still
                // cached.
                val index = currentPosts.indexOfFirst { it.id == postId }
                if (index != -1) {
                    val post = currentPosts[index]
                    if (post.commentCount != commentsList.size) {
                        currentPosts[index] = post.copy(commentCount = commentsList.size)
                        _posts.value = currentPosts
                    }
                }

                // A fresh map is assigned because StateFlow does not emit a value equal to its
                // current one.
                val currentMap = _comments.value.toMutableMap()
                currentMap[postId] = commentsList
                _comments.value = currentMap

            } catch (e: Exception) {
                Log.e("FeedViewModel", "Error loading comments: ${e.message}")
            }
        }
    }

    /**
     * Blank comments are ignored before any network call.
     */
    fun addComment(postId: String, content: String) {
        if (content.isBlank()) return

        viewModelScope.launch {
            try {
                val userId = getCurrentUserId() ?: return@launch
                // Author name and avatar come from the stored profile, with profileImageUrl
                // preferred over avatarUrl.
                val userDoc = firestore.collection("profiles").document(userId).get().await()
                val authorName = userDoc.getString("fullName") ?: "Unknown"
                val authorAvatarUrl = userDoc.getString("profileImageUrl") ?: userDoc.getString("avatarUrl")

                val commentData = hashMapOf(
                    "authorId" to userId,
                    "authorName" to authorName,
                    "authorAvatarUrl" to authorAvatarUrl,
                    "content" to content,
                    "createdAt" to Timestamp.now()
                )

                val postRef = firestore.collection("posts").document(postId)

                // The comment and the post's commentCount increment are committed together in one
                // batch, so the count is never raised without the comment being written.
                firestore.runBatch { batch: com.google.firebase.firestore.WriteBatch ->
                    val commentRef = postRef.collection("comments").document()
                    // The reference comes from document() without an id, so the comment gets an
                    // automatic id inside the post's comments subcollection.
                    batch.set(commentRef, commentData)
                    batch.update(postRef, "commentCount", com.google.firebase.firestore.FieldValue.increment(1))
                }.await()

                // Update local count immediately
                val currentPosts = _posts.value.toMutableList()
                // The local count goes up by one right away. The loadComments call below then sets
                // it to the number of comments it actually reads.
                val index = currentPosts.indexOfFirst { it.id == postId }
                if (index != -1) {
                    val post = currentPosts[index]
                    currentPosts[index] = post.copy(commentCount = post.commentCount + 1)
                    _posts.value = currentPosts
                }

                // Reload comments to show the new one
                loadComments(postId)

            } catch (e: Exception) {
                Log.e("FeedViewModel", "Error adding comment: ${e.message}")
            }
        }
    }

    /**
     * Toggles the user's vote on one option inside a transaction, for both poll storage shapes.
     * Choosing an option the user already voted for removes the vote; in a single-answer poll,
     * choosing an option also removes the user from every other option. Example: with A [u] and B
     * [], a single-answer vote for B gives A [] and B [u], and voting B again gives B []. With
     * multiple answers allowed, A would keep u.
     */
    fun voteForPoll(postId: String, optionId: String) {
        viewModelScope.launch {
            try {
                val userId = getCurrentUserId() ?: return@launch
                val postRef = firestore.collection("posts").document(postId)

                firestore.runTransaction { transaction ->
                    val snapshot = transaction.get(postRef)
                    // A post with no data ends the transaction without writing.
                    val data = snapshot.data ?: return@runTransaction
                    
                    val attachments = (data["attachments"] as? List<*>)
                    // When an attachments list exists, the plain poll field is not consulted, even
                    // if the list has no poll entry.
                    if (attachments != null) {
                        val pollIndex = attachments.indexOfFirst {
                            (it as Map<*, *>)["type"] == "poll"
                        }
                        if (pollIndex >= 0) {
                            val rawPoll = attachments[pollIndex] as Map<*, *>
                            val jsonStr = rawPoll["json"] as? String ?: return@runTransaction
                            val pollJson = JSONObject(jsonStr)

                            val allowMultipleAnswers = pollJson.optBoolean("allowMultipleAnswers", false)
                            val optionsJson = pollJson.optJSONArray("options") ?: return@runTransaction
                            
                            val updatedOptions = mutableListOf<JSONObject>()
                            // The options are rebuilt one by one. Entries that are not objects are
                            // dropped, and blank voter ids are removed.
                            for (i in 0 until optionsJson.length()) {
                                val opt = optionsJson.optJSONObject(i) ?: continue
                                val id = opt.optString("id", "")
                                val votersJson = opt.optJSONArray("voterIds") ?: JSONArray()
                                val voterIds = mutableListOf<String>()
                                for (j in 0 until votersJson.length()) {
                                    votersJson.optString(j, null)?.takeIf { it.isNotBlank() }?.let { voterIds += it }
                                }

                                val updatedVoterIds = if (id == optionId) {
                                    if (voterIds.contains(userId)) voterIds - userId else voterIds + userId
                                } else {
                                    if (allowMultipleAnswers) voterIds else voterIds - userId
                                }

                                // Only id, text and voterIds are carried over into each rebuilt
                                // option.
                                updatedOptions += JSONObject().apply {
                                    put("id", id)
                                    put("text", opt.optString("text", ""))
                                    put("voterIds", JSONArray(updatedVoterIds))
                                }
                            }

                            // Only question, options, allowMultipleAnswers and endsAt are written
                            // back into the poll JSON.
                            val updatedPoll = JSONObject().apply {
                                put("question", pollJson.optString("question", ""))
                                put("options", JSONArray(updatedOptions))
                                put("allowMultipleAnswers", allowMultipleAnswers)
                                if (pollJson.has("endsAt")) {
                                    put("endsAt", pollJson.get("endsAt"))
                                }
                            }

                            // Only the poll entry is replaced; the other attachments keep their
                            // position and contents.
                            val nextAttachments = attachments.toMutableList()
                            nextAttachments[pollIndex] = mapOf(
                                "type" to "poll",
                                "json" to updatedPoll.toString()
                            )

                            transaction.update(postRef, "attachments", nextAttachments)
                            Log.d("FeedViewModel", "Poll vote updated successfully")
                        }
                    } else {
                        // For the plain map shape, the poll's other keys stay as they are, and
                        // only each option's voterIds is replaced.
                        val pollMap = data["poll"] as? Map<String, Any> ?: return@runTransaction
                        val options = pollMap["options"] as? List<Map<String, Any>> ?: return@runTransaction
                        val allowMultipleAnswers = pollMap["allowMultipleAnswers"] as? Boolean ?: false

                        val updatedOptions = options.map { opt ->
                            val id = opt["id"] as? String ?: ""
                            val voterIds = (opt["voterIds"] as? List<String>) ?: emptyList()
                            val newVoterIds = if (id == optionId) {
                                if (voterIds.contains(userId)) voterIds - userId else voterIds + userId
                            } else {
                                if (allowMultipleAnswers) voterIds else voterIds - userId
                            }
                            opt.toMutableMap().apply {
                                this["voterIds"] = newVoterIds
                            }
                        }

                        val updatedPoll = pollMap.toMutableMap()
                        updatedPoll["options"] = updatedOptions
                        transaction.update(postRef, "poll", updatedPoll)
                    }
                }.await()
            } catch (e: Exception) {
                Log.e("FeedViewModel", "Error voting for poll: ${e.message}", e)
            }
        }
    }

    /**
     * Removes all four snapshot listeners. Coroutines in viewModelScope are cancelled by the
     * ViewModel itself.
     */
    override fun onCleared() {
        super.onCleared()
        feedListener?.remove()
        profileListener?.remove()
        notificationListener?.remove()
        channelListener?.remove()
    }

    /**
     * Starts the profile listener and the one-time church load. While the profile is still null,
     * loadChannelLogos finds no church and clears the channel cache; the profile listener calls it
     * again once a church id is known.
     */
    init {
        try {
            loadUserProfile()
            loadChurches()
            loadChannelLogos()
        } catch (e: Exception) {
            e.printStackTrace()
            _role.value = "member"
            _canPostNews.value = false
            _churches.value = emptyMap()
            _channels.value = emptyMap()
        }
    }
}

/**
 * Extracts a poll from raw post data. It tries the JSON string of the first poll-type attachments
 * entry, then the plain poll map. Only a missing poll entry or a blank JSON string falls through
 * to the map; a JSON poll that fails validation returns null without trying the map.
 */
internal fun parsePollFromDocument(docData: Map<String, Any>?): FeedPoll? {
    if (docData == null) return null

    Log.d("FeedViewModel", "Attempting to parse poll from document")

    // First, try to get poll from attachments array
    @Suppress("UNCHECKED_CAST")
    val attachmentsRaw = docData["attachments"] as? List<Map<String, Any?>>

    if (attachmentsRaw != null) {
        Log.d("FeedViewModel", "Found attachments array with ${attachmentsRaw.size} items")

        // Only the first poll-type entry is read.
        val pollAttachment = attachmentsRaw.firstOrNull { it["type"] == "poll" }
        val pollJson = pollAttachment?.get("json") as? String

        if (pollJson.isNullOrBlank()) {
            Log.d("FeedViewModel", "Poll attachment found but JSON is null or blank")
            // Fall through to direct poll field
        } else {
            Log.d("FeedViewModel", "Found poll JSON: ${pollJson.take(100)}...")

            try {
                val root = JSONObject(pollJson)
                val question = root.optString("question", "")

                if (question.isBlank()) {
                    Log.e("FeedViewModel", "Poll question is blank")
                    return null
                }

                val allowMultiple = root.optBoolean("allowMultipleAnswers", false)

                // endsAt can be epoch milliseconds as a number or a timestamp string with a zone;
                // for example, "1970-01-01T00:00:00Z" gives 0. An unparsable string gives no end
                // time instead of failing the poll.
                val endsAt: Long? = when (val raw = root.opt("endsAt")) {
                    is Number -> raw.toLong()
                    is String -> runCatching {
                        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US)
                        fmt.parse(raw)?.time
                    }.getOrNull()
                    else -> null
                }

                val optionsJson = root.optJSONArray("options")
                if (optionsJson == null) {
                    return null
                }

                Log.d("FeedViewModel", "Found ${optionsJson.length()} options")

                val options = mutableListOf<PollOption>()
                for (i in 0 until optionsJson.length()) {
                    val optObj = optionsJson.optJSONObject(i) ?: continue
                    // An option without an id gets a random id generated at parse time.
                    val id = optObj.optString("id", UUID.randomUUID().toString())
                    val text = optObj.optString("text", "")
                    // Options with blank text are skipped, and a poll left with no options returns
                    // null below.
                    if (text.isBlank()) continue

                    val votersJson = optObj.optJSONArray("voterIds")
                    val voterIds = mutableListOf<String>()
                    if (votersJson != null) {
                        for (j in 0 until votersJson.length()) {
                            // Blank voter ids are dropped.
                            votersJson.optString(j, null)?.takeIf { it.isNotBlank() }?.let {
                                voterIds.add(it)
                            }
                        }
                    }

                    options.add(PollOption(id, text, voterIds))
                }

                if (options.isEmpty()) {
                    Log.e("FeedViewModel", "No valid options parsed")
                    return null
                }

                Log.d("FeedViewModel", "Successfully parsed poll: question=$question, options=${options.size}")

                return FeedPoll(
                    question = question,
                    options = options,
                    allowMultipleAnswers = allowMultiple,
                    endsAt = endsAt
                )
            } catch (e: Exception) {
                Log.e("FeedViewModel", "Error parsing poll JSON: ${e.message}", e)
                return null
            }
        }
    } else {
        Log.d("FeedViewModel", "No attachments array or it's null")
    }

    // Fallback to direct poll field if no valid poll found in attachments
    @Suppress("UNCHECKED_CAST")
    val pollData = docData["poll"] as? Map<String, Any>
    if (pollData == null) {
        Log.d("FeedViewModel", "No poll found in document")
        return null
    }

    Log.d("FeedViewModel", "Falling back to direct poll field")

    // The map shape needs a string question, or there is no poll. Unlike the JSON shape, a blank
    // question is accepted, and options with empty text are kept.
    val question = pollData["question"] as? String ?: return null
    val allowMultiple = pollData["allowMultipleAnswers"] as? Boolean ?: false
    // Here endsAt must be a Firestore Timestamp; it is converted to epoch milliseconds, and any
    // other type gives no end time.
    val endsAtTimestamp = (pollData["endsAt"] as? Timestamp)?.toDate()?.time

    @Suppress("UNCHECKED_CAST")
    val optionsData = pollData["options"] as? List<Map<String, Any>> ?: return null

    if (optionsData.isEmpty()) return null

    val options = optionsData.map { optMap ->
        val id = optMap["id"] as? String ?: UUID.randomUUID().toString()
        val text = optMap["text"] as? String ?: ""

        // filterIsInstance drops voter ids that are not strings instead of failing the poll.
        val voterIds = (optMap["voterIds"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()

        PollOption(id = id, text = text, voterIds = voterIds)
    }

    return FeedPoll(
        question = question,
        options = options,
        allowMultipleAnswers = allowMultiple,
        endsAt = endsAtTimestamp
    )
}
