/*
 * Watches each group in which the signed-in user turned on media saving and copies image and video
 * attachments from other members into the device gallery. Each enabled group gets a Firestore
 * snapshot listener for messages sent since that group's activation time. Each acceptable
 * attachment URL is claimed under a shared lock and handed to a coroutine; at most two downloads
 * run at once. saveOne re-checks the group and message on the server, then streams the file into
 * MediaStore. Failures are published per group through errors, and start must be called again
 * whenever the user or the enabled groups change.
 */
package com.garvetor.android.data.service

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Source
import java.net.URL
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.tasks.await

/** Downloads newly received attachments only after the recipient opts into a group. */
object ChatMediaAutoSaver {
    /**
     * Maps a group id to the most recent error message for that group; a new report for the same
     * group replaces the old one.
     */
    val errors: StateFlow<Map<String, String>> get() = _errors.asStateFlow()

    /**
     * Serialises start and the check-then-claim step for downloads, so one attachment key cannot
     * be claimed twice.
     */
    private val lock = Any()
    private val listeners = mutableMapOf<String, ListenerRegistration>()
    /**
     * Holds keys of the form "userId:groupId:messageId:index" whose download coroutine has not yet
     * finished.
     */
    private val inFlight = mutableSetOf<String>()
    /**
     * Records the time in milliseconds of a key's last failed download; that key is not retried
     * for 30 seconds afterwards.
     */
    private val failedAt = ConcurrentHashMap<String, Long>()
    /**
     * Lets two downloads run at once; any further ones suspend until a permit is free.
     */
    private val downloadSlots = Semaphore(2)
    private val _errors = MutableStateFlow<Map<String, String>>(emptyMap())
    private var uid: String? = null
    /**
     * Replaced whenever the user changes, so cancelling it stops every download for the previous
     * user.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * From API 29 this returns true without checking the permission; below that, it needs
     * WRITE_EXTERNAL_STORAGE to be granted.
     */
    fun hasStoragePermission(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Removes every existing listener first, so calling this again never leaves two listeners on
     * the same group.
     */
    fun start(userId: String?) {
        synchronized(lock) {
            listeners.values.forEach { it.remove() }
            listeners.clear()
            // For the same user, running downloads and the failure backoff survive, and only the
            // listeners are rebuilt.
            if (uid != userId) {
                scope.cancel()
                scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
                inFlight.clear(); failedAt.clear(); _errors.value = emptyMap()
            }
            uid = userId
            // uid is stored even when the method returns here, so a later refresh retries with the
            // same user.
            if (userId == null || FirebaseAuth.getInstance().currentUser?.uid != userId) return
            val context = FirebaseApp.getInstance().applicationContext
            // since is a time in epoch milliseconds; the query and the checks below both use it.
            ChatMediaSavePreferences.enabledChats(userId).forEach { (groupId, since) ->
                val query = FirebaseFirestore.getInstance().collection("groups").document(groupId)
                    .collection("messages")
                    .whereGreaterThanOrEqualTo("sentAt", Timestamp(Date(since)))
                // Snapshots are ignored once the user or the group's activation time has changed.
                listeners[groupId] = query.addSnapshotListener { snapshot, error ->
                    if (uid != userId || ChatMediaSavePreferences.enabledSince(userId, groupId) != since) return@addSnapshotListener
                    // A listener error is reported for the group, and that snapshot is dropped.
                    if (error != null) return@addSnapshotListener report(groupId, error.localizedMessage ?: "Medien konnten nicht geladen werden.")
                    if (!hasStoragePermission(context)) return@addSnapshotListener report(groupId, "Erlaube GarveTor das Speichern von Medien.")
                    for (document in snapshot?.documents.orEmpty()) {
                        // Skips the user's own messages, messages marked deleted, and messages the
                        // user has hidden in this group.
                        if (
                            document.getString("senderId") == userId ||
                            document.getBoolean("isDeleted") == true ||
                            HiddenChatMessagesStore.load(userId, groupId).contains(document.id)
                        ) continue
                        // Falls back to createdAt when sentAt is absent; a message with neither
                        // timestamp is skipped.
                        val sentAt = document.getTimestamp("sentAt") ?: document.getTimestamp("createdAt") ?: continue
                        if (sentAt.toDate().time < since) continue
                        val urls = document.get("mediaUrls") as? List<*> ?: continue
                        urls.filterIsInstance<String>().forEachIndexed { index, value ->
                            val mediaId = "${document.id}:$index"; val key = "$userId:$groupId:$mediaId"
                            val url = runCatching { URL(value) }.getOrNull() ?: return@forEachIndexed
                            // Accepts only https URLs on the two Google storage hosts; any other
                            // URL is skipped without a report.
                            if (
                                url.protocol != "https" ||
                                url.host.lowercase(Locale.ROOT) !in setOf("firebasestorage.googleapis.com", "storage.googleapis.com")
                            ) return@forEachIndexed
                            // The checks and the claim happen under one lock, so two snapshots
                            // arriving together start at most one download.
                            synchronized(lock) {
                                if (
                                    ChatMediaSavePreferences.savedIds(userId, groupId).contains(mediaId) ||
                                    key in inFlight ||
                                    (failedAt[key]?.let { failed -> System.currentTimeMillis() - failed < 30_000L } == true)
                                ) {
                                    return@synchronized
                                }
                                inFlight += key
                                // The coroutine is launched in the current scope, so a later
                                // change of user cancels it.
                                scope.launch {
                                    try {
                                        downloadSlots.withPermit {
                                            // Saved once: later snapshots of the same message skip it.
                                            if (saveOne(context, userId, groupId, document.id, mediaId, since, url)) {
                                                // The item is marked only when saveOne returns true.
                                                // A false result, such as the user no longer being a
                                                // member, sets no backoff, so the next snapshot
                                                // tries again.
                                                ChatMediaSavePreferences.markSaved(userId, groupId, mediaId)
                                            }
                                        }
                                    } catch (e: CancellationException) {
                                        // Cancellation is rethrown so that a user switch is not
                                        // recorded as a failure or reported.
                                        throw e
                                    } catch (e: Exception) {
                                        failedAt[key] = System.currentTimeMillis()
                                        report(groupId, e.localizedMessage ?: "Medien konnten nicht geladen werden.")
                                    } finally {
                                        // Always releases the claim, including after cancellation,
                                        // so a later snapshot can retry the item.
                                        synchronized(lock) { inFlight -= key }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the listeners for the last user passed to start, which picks up changes to the
     * enabled groups.
     */
    fun refresh() = start(uid)

    /**
     * Is true only while this user is still current and signed in, the group keeps the same
     * activation time, and the message is not hidden. It is checked again during the copy, so
     * these changes stop a running download.
     */
    private fun allowed(userId: String, groupId: String, messageId: String, since: Long) =
        uid == userId && FirebaseAuth.getInstance().currentUser?.uid == userId &&
            ChatMediaSavePreferences.enabledSince(userId, groupId) == since &&
            messageId !in HiddenChatMessagesStore.load(userId, groupId)

    // Re-checks membership and the message on the server, then streams the file into the gallery.
    private suspend fun saveOne(
        context: Context,
        userId: String,
        groupId: String,
        messageId: String,
        mediaId: String,
        since: Long,
        url: URL,
    ): Boolean {
        // A failed check throws IllegalStateException, which the caller records as a failure with
        // a 30-second backoff.
        check(allowed(userId, groupId, messageId, since))
        // Source.SERVER skips the local cache; when offline the call throws, and the caller treats
        // that as a failure.
        val group = FirebaseFirestore.getInstance().collection("groups").document(groupId).get(Source.SERVER).await()
        if (userId !in (group.get("memberIds") as? List<*>).orEmpty()) return false
        val message = group.reference.collection("messages").document(messageId).get(Source.SERVER).await()
        if (!message.exists() || message.getBoolean("isDeleted") == true || !allowed(userId, groupId, messageId, since)) return false
        val connection = PrivateAccess.connection(url)
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        // Redirects are not followed, so a 3xx response fails the 200 check instead of reaching
        // another host.
        connection.instanceFollowRedirects = false
        try {
            check(connection.responseCode == 200) { "Download fehlgeschlagen (${connection.responseCode})." }
            // For example, "image/jpeg; charset=binary" becomes "image/jpeg".
            val mime = (connection.contentType ?: "").substringBefore(';').lowercase(Locale.ROOT)
            val video = mime.startsWith("video/")
            check(video || mime.startsWith("image/")) { "Dieses Dateiformat wird nicht unterst\u00fctzt." }
            // The limit is 256 MiB for video and 32 MiB for images.
            val limit = if (video) 268_435_456L else 33_554_432L
            // A length of -1 means the server sent no length, so it passes here; the copy loop
            // still enforces the limit.
            check(connection.contentLengthLong <= limit || connection.contentLengthLong < 0L) { "Medium ist zu gro\u00df." }
            check(allowed(userId, groupId, messageId, since))
            // Any other image type, such as image/gif, is given the extension "jpg".
            val extension = when (mime) {
                "image/heic", "image/heif" -> "heic"
                "image/webp" -> "webp"
                "image/png" -> "png"
                "video/quicktime" -> "mov"
                "video/mp4" -> "mp4"
                else -> "jpg"
            }
            val resolver = context.contentResolver
            val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val values = ContentValues().apply {
                // For message "abcdefghijklmnop" and index 2 this yields
                // "GarveTor_abcdefghijkl_2.jpg".
                put(MediaStore.MediaColumns.DISPLAY_NAME, "GarveTor_${messageId.take(12)}_${mediaId.substringAfter(':')}.$extension")
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        (if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/GarveTor",
                    )
                    // IS_PENDING keeps the entry hidden from other apps until the copy finishes.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }
            val itemUri = requireNotNull(resolver.insert(collection, values)) { "Galerie konnte nicht ge\u00f6ffnet werden." }
            try {
                (resolver.openOutputStream(itemUri) ?: error("Galerie konnte nicht beschrieben werden.")).use { output ->
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(65_536)
                        var total = 0L
                        while (true) {
                            // Checks for cancellation before each chunk of up to 64 KiB, so a user
                            // switch stops the copy quickly.
                            currentCoroutineContext().ensureActive()
                            check(allowed(userId, groupId, messageId, since))
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // Counts the bytes actually read, which catches a body that is larger
                            // than its stated length.
                            check(total <= limit) { "Medium ist zu gro\u00df." }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // Clearing IS_PENDING makes the finished file visible in the gallery.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    resolver.update(itemUri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                }
            } catch (e: Exception) {
                // Remove the half-written gallery entry.
                resolver.delete(itemUri, null, null)
                // The exception is rethrown after the entry is deleted, so the caller still
                // records the failure.
                throw e
            }
            return true
        } finally {
            // Runs on success, on failure and on cancellation.
            connection.disconnect()
        }
    }

    /**
     * Adds or replaces this group's entry and keeps the entries for other groups.
     */
    private fun report(groupId: String, error: String) { _errors.update { it + (groupId to error) } }
}
