package com.garvetor.android.data.model

/**
 * Resolves whether the current user can read or write a chat file.
 *
 * Reads require the feature flag and a signed-in user. Admin/owner always passes; otherwise a
 * non-empty reader list decides by membership, then legacy messages pass, and finally only a
 * missing (null) reader list grants access.
 *
 * Writes require read access and a signed-in user. Legacy messages and admin/owner pass;
 * otherwise readerIds takes precedence over channelReaders, and if neither is non-empty only a
 * null readerIds grants access.
 */
object FileAccessPolicy {

    fun canRead(
        chatFileFlagEnabled: Boolean,
        isAdminOrOwner: Boolean,
        isLegacy: Boolean,
        currentUserId: String?,
        readerIds: List<String>?
    ): Boolean {
        if (!chatFileFlagEnabled) return false
        if (currentUserId == null) return false
        if (isAdminOrOwner) return true
        // A non-empty reader list decides even for legacy messages, so a legacy message that lists
        // readers still excludes everyone else.
        if (!readerIds.isNullOrEmpty()) return currentUserId in readerIds
        // Reached only with a null or empty list, so legacy messages override an empty list.
        if (isLegacy) return true
        // An empty reader list denies access; only a missing list is unrestricted
        return readerIds == null
    }

    fun canWrite(
        canRead: Boolean,
        isAdminOrOwner: Boolean,
        isLegacy: Boolean,
        currentUserId: String?,
        readerIds: List<String>?,
        channelReaders: List<String>?
    ): Boolean {
        if (!canRead) return false
        if (currentUserId == null) return false
        if (isLegacy) return true
        if (isAdminOrOwner) return true
        if (!readerIds.isNullOrEmpty()) return currentUserId in readerIds
        // Checked only when readerIds is null or empty. With readerIds null and channelReaders
        // ["a"], user "b" can read but cannot write.
        if (!channelReaders.isNullOrEmpty()) return currentUserId in channelReaders
        // An empty reader list denies access; only a missing list is unrestricted
        return readerIds == null
    }
}
