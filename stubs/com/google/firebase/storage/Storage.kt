// Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage), which no registry here serves:
// objects (bytes and content type) kept in memory, one bucket per process, with only the members the app calls.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap

/** An upload completes with the stored object's metadata. */
typealias UploadTask = Task<StorageMetadata>

/** What the bucket holds at one path. */
class StoredObject internal constructor(val bytes: ByteArray, val contentType: String?)

class FirebaseStorage private constructor() {
    private val objects = ConcurrentHashMap<String, StoredObject>()

    val reference: StorageReference get() = StorageReference(this, "")

    /** For the functions stand-in: the object stored at [path] (with or without a leading slash), or null. */
    fun stored(path: String): StoredObject? = objects[path.trim('/')]

    internal fun put(path: String, bytes: ByteArray, metadata: StorageMetadata?): UploadTask {
        if (path.isEmpty()) return Tasks.forException(IllegalArgumentException("Cannot upload to the bucket's root"))
        val contentType = metadata?.contentType ?: URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
        objects[path] = StoredObject(bytes, contentType)
        return Tasks.forResult(StorageMetadata(contentType, metadata?.cacheControl))
    }

    companion object {
        private val single by lazy { FirebaseStorage() }
        @JvmStatic fun getInstance(): FirebaseStorage = single
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val location: String) : Comparable<StorageReference> {
    /** The object's path from the bucket's root, with a leading slash. */
    val path: String get() = "/$location"

    fun child(pathString: String): StorageReference =
        StorageReference(storage, (location.split('/') + pathString.split('/')).filter(String::isNotEmpty).joinToString("/"))

    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): UploadTask = storage.put(location, bytes.copyOf(), metadata)

    fun putFile(uri: Uri): UploadTask = upload(uri, null)

    fun putFile(uri: Uri, metadata: StorageMetadata): UploadTask = upload(uri, metadata)

    /** Reads the Uri through the app's ContentResolver, as the SDK does. */
    private fun upload(uri: Uri, metadata: StorageMetadata?): UploadTask = try {
        val resolver = FirebaseApp.getInstance().applicationContext.contentResolver
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw java.io.FileNotFoundException("Cannot read $uri")
        storage.put(location, bytes, StorageMetadata(metadata?.contentType ?: resolver.getType(uri), metadata?.cacheControl))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun compareTo(other: StorageReference): Int = location.compareTo(other.location)
    override fun equals(other: Any?) = other is StorageReference && other.location == location
    override fun hashCode() = location.hashCode()
    override fun toString() = "gs://bucket/$location"
}

class StorageMetadata internal constructor(internal val contentType: String?, internal val cacheControl: String?) {
    class Builder {
        private var contentType: String? = null
        private var cacheControl: String? = null
        fun setContentType(contentType: String?): Builder = also { this.contentType = contentType }
        fun setCacheControl(v: String?): Builder = also { cacheControl = v }
        fun build(): StorageMetadata = StorageMetadata(contentType, cacheControl)
    }
}
