/*
 * Puts folders before files by comparing negated isFolder flags, since false sorts first; same
 * kinds tie.
 */
package com.garvetor.android.data.service

import com.garvetor.android.data.model.SharedFileItem
import kotlin.comparisons.compareValues

/** Folders before files. */
class FolderFirstComparator : Comparator<SharedFileItem> {
    override fun compare(a: SharedFileItem, b: SharedFileItem): Int =
        compareValues(!a.isFolder, !b.isFolder)
}
