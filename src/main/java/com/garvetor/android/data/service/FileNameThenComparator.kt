package com.garvetor.android.data.service

import com.garvetor.android.data.model.SharedFileItem
import kotlin.comparisons.compareValues

class FileNameThenComparator(
    private val primary: Comparator<SharedFileItem>,
) : Comparator<SharedFileItem> {
    override fun compare(a: SharedFileItem, b: SharedFileItem): Int {
        val cmp = primary.compare(a, b)
        // Names only break ties left by primary, compared after lowercasing.
        if (cmp != 0) return cmp
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
