/*
 * Turns a picked image into a JPEG avatar in Firebase Storage and returns a URL for it only after
 * that URL has been fetched and decoded. Coil loads the image from the uri, the bitmap is
 * compressed on the IO dispatcher, and the bytes are uploaded under a name unique to each upload.
 * The URL from PrivateAccess.seal is then checked over HTTP, and any failure along this path is
 * thrown rather than returned.
 */
package com.garvetor.android.data.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.core.graphics.drawable.toBitmap

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

object AvatarUploadService {
    suspend fun upload(context: Context, uri: Uri, uid: String): String {
        val loader = Coil.imageLoader(context)
        // size(1024) limits the decoded dimensions, and allowHardware(false) asks Coil not to
        // return a hardware bitmap.
        val request = ImageRequest.Builder(context).data(uri).size(1024).allowHardware(false).build()
        val result = loader.execute(request)
        // An error result, such as an unreadable uri, ends the upload before anything is stored.
        if (result !is SuccessResult) throw IllegalArgumentException("Das ausgewählte Bild konnte nicht gelesen werden.")
        val bytes = withContext(Dispatchers.IO) {
            ByteArrayOutputStream().use { out ->
                val bitmap = result.drawable.toBitmap()
                val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                if (!ok) throw IllegalStateException("Das Bild konnte nicht verarbeitet werden.")
                out.toByteArray()
            }
        }
        // The random UUID gives each upload a new object name, so repeated uploads for the same
        // uid never overwrite one another; this matches the one-year (31536000 s) immutable cache
        // header set below.
        val reference = FirebaseStorage.getInstance().reference.child("avatars/${uid}_${UUID.randomUUID()}.jpg")
        reference.putBytes(bytes, StorageMetadata.Builder().setContentType("image/jpeg").setCacheControl("public,max-age=31536000,immutable").build()).await()
        val url = PrivateAccess.seal(reference)
        // Make sure the uploaded image can be fetched and decoded before returning its URL
        withContext(Dispatchers.IO) {
            val connection = PrivateAccess.connection(URL(url)).apply {
                connectTimeout = 15000
                readTimeout = 15000
            }
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("Das hochgeladene Profilbild ist nicht abrufbar. Bitte versuche es erneut.")
                val verificationBitmap = connection.inputStream.use(BitmapFactory::decodeStream)
                    ?: throw IllegalStateException("Das hochgeladene Profilbild konnte nicht angezeigt werden.")
                // Only whether the image decodes matters, so the bitmap is freed at once.
                verificationBitmap.recycle()
            } finally {
                connection.disconnect()
            }
        }
        return url
    }
}
