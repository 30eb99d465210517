/*
 * Models a user's Firestore profile and decides whether it grants a named permission, checking
 * role first, then expiry, then the custom permission map.
 */
package com.garvetor.android.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

data class UserProfile(
    @DocumentId val id: String? = null,
    val username: String = "",
    val fullName: String = "",
    val email: String = "",
    val role: String = "member", // member, admin, founder
    val churchId: String? = null,
    val avatarUrl: String? = null,
    val profileImageUrl: String? = null,
    val createdAt: Timestamp = Timestamp.now(),
    val joinedChannelIds: List<String>? = null,
    val customPermissions: Map<String, Boolean> = emptyMap(),
    val permissionsValidUntil: Timestamp? = null
)

// Helper to check if a user has a specific permission.
// Founders always have every permission.
fun UserProfile.hasPermission(key: String, now: java.util.Date = java.util.Date()): Boolean {
    val normalizedRole = role.trim().lowercase()
    /**
     * Founder roles pass before the expiry check, so an expired date never limits them.
     */
    if (normalizedRole == "founder" || normalizedRole == "gründer") {
        return true
    }

    val validUntilDate = permissionsValidUntil?.toDate()
    /**
     * Past expiry, every non-founder gets false, admins included.
     */
    if (permissionsValidUntil != null && validUntilDate != null && validUntilDate.before(now)) {
        return false
    }

    /**
     * An admin with no custom entries gets everything, but any single entry limits that admin to
     * the map.
     */
    if (normalizedRole.trim().lowercase() == "admin" && customPermissions.isEmpty()) {
        return true
    }

    /**
     * A missing key counts as false.
     */
    return customPermissions[key] == true
}
