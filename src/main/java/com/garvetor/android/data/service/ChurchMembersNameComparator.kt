/*
 * Orders profiles by full name, ignoring case by lowercasing both names; equal names compare as 0.
 */
package com.garvetor.android.data.service

import com.garvetor.android.data.model.UserProfile
import kotlin.comparisons.compareValues

class ChurchMembersNameComparator : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int =
        compareValues(a.fullName.lowercase(), b.fullName.lowercase())
}
