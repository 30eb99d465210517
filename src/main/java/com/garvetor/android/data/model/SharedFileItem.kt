/*
 * Firestore record for a shared file or folder; every property has a default so Firestore can
 * build it without arguments, and the document ID fills id.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.Exclude

data class SharedFileItem(
    @DocumentId
    val id: String? = null,
    val name: String = "",
    val type: String = "file",
    val parentId: String? = null,
    val downloadUrl: String? = null,
    val mimeType: String? = null,
    val size: Long? = null,
    val uploadedBy: String = "",
    val uploadedAt: Timestamp = Timestamp.now(),
    val readerIds: List<String>? = null,
    val writerIds: List<String>? = null
) {
    /**
     * Derived from type and never stored; any type value other than "file" or "folder" makes both
     * flags false.
     */
    @get:Exclude val isFolder: Boolean get() = type == "folder"
    @get:Exclude val isFile: Boolean get() = type == "file"
}
