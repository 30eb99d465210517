/*
 * A ContentProvider that keeps each inserted row as ContentValues in memory, and each row's bytes
 * in a cache file named after the row's id. insert hands out ids. update, delete and openFile find
 * their row or file by the id at the end of the URI. Tests read items and file() directly to check
 * what the app stored.
 */
package com.garvetor.android.data.service

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The device's media store, which Robolectric lacks: items in memory, each item's bytes in a file. */
class TestMediaStore : ContentProvider() {
    /**
     * A copy-on-write list lets a test iterate items while the app's thread inserts into it.
     */
    val items = CopyOnWriteArrayList<ContentValues>()

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids follow the list size: the first insert gets 1 and the second gets 2. @Synchronized
        // keeps two concurrent inserts from taking the same size.
        val id = items.size + 1L
        // Values are copied, so later changes by the caller do not reach the stored row. _ID is
        // added so item() can find the row again.
        items += ContentValues(values).apply { put(BaseColumns._ID, id) }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        item(uri)?.let { it.putAll(values); 1 } ?: 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = if (items.remove(item(uri))) 1 else 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    fun file(id: Long) = File(context!!.cacheDir, "media-$id")

    private fun item(uri: Uri) = items.firstOrNull { it.getAsLong(BaseColumns._ID) == ContentUris.parseId(uri) }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null

    override fun getType(uri: Uri): String? = null
}
