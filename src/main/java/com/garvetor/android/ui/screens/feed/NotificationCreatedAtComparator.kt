/*
 * Provides a Comparator for sortedWith or any sort that ranks notifications by createdAt.
 */
package com.garvetor.android.ui.screens.feed

import com.garvetor.android.data.model.AppNotification

// Orders notifications newest first.
class NotificationCreatedAtComparator : Comparator<AppNotification> {
    /**
     * Passing b before a reverses the ascending order.
     */
    override fun compare(a: AppNotification, b: AppNotification) = compareValues(b.createdAt, a.createdAt)
}
