/*
 * Uploads a picked PDF as a church's newsletter. After checkRights, the file is copied to a temp
 * cache file on the IO dispatcher, checked for size and at least one page, uploaded to Firebase
 * Storage under a random name, and the church's Firestore document gets the sealed reference, the
 * title and an enabled flag. busy stays true for the whole run and is reset in finally, and any
 * exception becomes one German message in error.
 */
package com.garvetor.android.ui.screens.feed

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor

import androidx.compose.runtime.MutableState

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.garvetor.android.data.service.PrivateAccess

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

internal suspend fun uploadChurchNewsletter(
    churchId: String,
    db: FirebaseFirestore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    uri: Uri,
    title: MutableState<String>
) {
    busy.value = true
    error.value = null
    var pdf: File? = null
    try {
        checkRights(db, churchId)
        // Copy the picked document into the cache (max. 50 MB) and make sure it is a readable, non-empty PDF.
        pdf = withContext(Dispatchers.IO) {
            val copied = File.createTempFile("newsletter", ".pdf", context.cacheDir)
            try {
                context.contentResolver.openInputStream(uri)!!.use { input ->
                    copied.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        // The running total lets the limit trip mid-copy, so an oversized file is
                        // never fully written; any read pushing past 52,428,800 bytes throws from
                        // require.
                        var copiedBytes = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            copiedBytes += read.toLong()
                            require(copiedBytes <= 50L * 1024L * 1024L) { "Maximal 50 MB." }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // Opening the file with PdfRenderer throws for non-PDF or unreadable data, which
                // lands in the catch below.
                ParcelFileDescriptor.open(
                    copied,
                    ParcelFileDescriptor.MODE_READ_ONLY
                ).use { descriptor ->
                    PdfRenderer(descriptor).use { renderer ->
                        require(renderer.pageCount > 0) { "Die PDF-Datei ist leer." }
                    }
                }
                copied
            } catch (uploadError: Exception) {
                // pdf is still null when this block throws, so the outer finally could not delete
                // the temp file; it is removed here instead.
                copied.delete()
                throw uploadError
            }
        }
        val storageReference = FirebaseStorage.getInstance().reference
            .child("church_documents/$churchId/${UUID.randomUUID()}.pdf")
        storageReference.putFile(
            Uri.fromFile(pdf),
            StorageMetadata.Builder().setContentType("application/pdf").build()
        ).await()
        db.collection("churches").document(churchId).update(
            mapOf(
                "newsletterURL" to PrivateAccess.seal(storageReference),
                "newsletterName" to title.value,
                "newsletterEnabled" to true
            )
        ).await()
        pdf.delete()
        // Cleared after deleting so finally skips the file; finally still cleans up when the
        // upload or Firestore update fails.
        pdf = null
    } catch (uploadError: Exception) {
        // The exception message is appended, or nothing if it is null.
        error.value = "Bitte wähle eine lesbare PDF-Datei bis 50 MB. " +
            (uploadError.message ?: "")
    } finally {
        pdf?.delete()
        busy.value = false
    }
}
