/*
 * Downloads remote documents into a per-URL folder under the app's external downloads directory
 * and opens them in another app; it also formats post timestamps in German. downloadToCache gets
 * the file name from getFileNameFromUrl and reuses a non-empty cached copy if there is one.
 * Otherwise it fetches the file over HTTP into a temporary file and renames that into place.
 * launchDownloadAndOpen runs the download on the IO dispatcher, then passes the file to
 * openLocalFile, which shares it through a FileProvider with a MIME type taken from the extension.
 * prefetchDocuments fills the same cache in the background from feed posts.
 */
package com.garvetor.android.ui.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.firebase.Timestamp
import com.garvetor.android.data.model.FeedPost
import com.garvetor.android.data.service.PrivateAccess
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chooses a label from the age in milliseconds, with thresholds at a minute, an hour, a day and a
 * week, and integer division truncates the count. For example, a diff of 7_500_000 ms is under a
 * day and gives "vor 2 Std.". A future timestamp gives a negative diff and so "Gerade eben".
 */
fun formatTimestamp(timestamp: Timestamp): String {
    val date = timestamp.toDate()
    val now  = Date()
    val diff = now.time - date.time

    return when {
        diff < 60_000L           -> "Gerade eben"
        diff < 3_600_000L        -> "vor ${diff / 60_000L} Min."
        diff < 86_400_000L       -> "vor ${diff / 3_600_000L} Std."
        diff < 604_800_000L      -> "vor ${diff / 86_400_000L} Tg."
        else                     -> SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(date)
    }
}
/**
 * If the text can't be parsed as a URI, everything before '?' is used as the path.
 */
fun getFileNameFromUrl(url: String): String {
    val rawPath = runCatching {
        URI(url).rawPath
    }.getOrNull() ?: url.substringBefore('?')

    // '+' is escaped first so URLDecoder keeps it as a literal plus instead of turning it into a
    // space; if decoding fails, the raw path is kept.
    val decodedPath = runCatching {
        URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8")
    }.getOrDefault(rawPath)

    // Blank, "." and ".." segments are rejected so the name can never point at the cache folder or
    // its parent.
    val fileName = decodedPath
        .substringAfterLast('/')
        .takeIf { it.isNotBlank() && it != "." && it != ".." }

    return fileName ?: "Dokument"
}

/**
 * The toasts run on the caller's dispatcher and only the download moves to IO; onFinished runs in
 * finally, after success or failure alike.
 */
fun CoroutineScope.launchDownloadAndOpen(
    context: Context,
    remoteUrl: String,
    onFinished: () -> Unit
): Job = launch {
    try {
        Toast.makeText(context, "Lade Datei...", Toast.LENGTH_SHORT).show()
        val localFile = withContext(Dispatchers.IO) {
            downloadToCache(context, remoteUrl)
        }
        Toast.makeText(context, "Datei geladen", Toast.LENGTH_SHORT).show()
        openLocalFile(context, localFile)
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(context, "Datei konnte nicht geladen/geöffnet werden", Toast.LENGTH_SHORT).show()
    } finally {
        onFinished()
    }
}

/**
 * Each post contributes its attachment URLs plus its document URL if set, and duplicates are
 * removed; the downloads run one after another in a job tied to no caller scope. A failing URL
 * doesn't stop the rest, and cached files cost no request.
 */
fun prefetchDocuments(context: Context, posts: List<FeedPost>) {
    val urls = posts
        .flatMap { post -> post.attachmentUrls + listOfNotNull(post.documentUrl) }
        .distinct()
    if (urls.isEmpty()) return
    GlobalScope.launch(Dispatchers.IO) {
        for (url in urls) {
            try {
                downloadToCache(context, url)
            } catch (_: Exception) {
                // Prefetch-Fehler sind nicht kritisch
            }
        }
    }
}

fun downloadToCache(context: Context, remoteUrl: String): File {
    val safeUrl  = Uri.parse(remoteUrl).toString()
    val fileName = getFileNameFromUrl(safeUrl)

    // Cache-Verzeichnis anlegen, eines je Adresse, damit gleichnamige Dateien aus verschiedenen
    // Ordnern getrennt bleiben
    val cacheDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "garvetor_cache/${UUID.nameUUIDFromBytes(safeUrl.toByteArray())}")
    // nameUUIDFromBytes is deterministic, so the same URL maps to the same folder on every call,
    // which is what lets the cache check below hit.
    if (!cacheDir.exists()) cacheDir.mkdirs()

    val localFile = File(cacheDir, fileName)

    // Bereits in Cache vorhanden?
    if (localFile.exists() && localFile.length() > 0L) {
        // A zero-length file counts as missing and is downloaded again.
        return localFile
    }

    val url  = URL(safeUrl)
    val conn = PrivateAccess.connection(url)
    // Both timeouts are in milliseconds.
    conn.connectTimeout = 30000  // 30 Sekunden
    conn.readTimeout    = 30000
    conn.connect()

    val responseCode = conn.responseCode
    // Only status 200 is accepted; any other code closes the connection and throws.
    if (responseCode != HttpURLConnection.HTTP_OK) {
        conn.disconnect()
        throw Exception("HTTP error: $responseCode")
    }

    val input  = conn.inputStream
    // Geladen wird in eine eigene Teildatei, die erst vollständig den Namen im Cache bekommt; ein
    // Abbruch oder ein zweiter Ladevorgang hinterlässt dort also keine halbe Datei.
    val partial = File.createTempFile("download", ".part", cacheDir)
    // createTempFile picks a unique name inside cacheDir, so parallel downloads of one URL don't
    // share a file, and the rename stays within one directory.
    val output = FileOutputStream(partial)

    try {
        output.use { outs ->
            input.copyTo(outs)
        }
        // If renameTo returns false, check throws IllegalStateException.
        check(partial.renameTo(localFile))
    } finally {
        input.close()
        // After a successful rename the temporary path is gone, so this only removes leftovers
        // from a failed copy or rename.
        partial.delete()
        conn.disconnect()
    }
    return localFile
}

fun openLocalFile(context: Context, file: File) {
    // The authority has to match a FileProvider declared for this package, and the file must lie
    // in a path it shares, or getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file
    )
    val ext  = file.name.lowercase()
    // Unlisted extensions fall back to URLConnection's name-based guess, then to a generic binary
    // type.
    val mime = when {
        ext.endsWith(".pdf")  -> "application/pdf"
        ext.endsWith(".doc")  -> "application/msword"
        ext.endsWith(".docx") -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        ext.endsWith(".xls")  -> "application/vnd.ms-excel"
        ext.endsWith(".xlsx") -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        ext.endsWith(".ppt")  -> "application/vnd.ms-powerpoint"
        ext.endsWith(".pptx") -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        ext.endsWith(".jpg")  -> "image/jpeg"
        ext.endsWith(".jpeg") -> "image/jpeg"
        ext.endsWith(".png")  -> "image/png"
        ext.endsWith(".mp4")  -> "video/mp4"
        ext.endsWith(".mp3")  -> "audio/mpeg"
        else -> URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
    }
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mime)
        // NEW_TASK allows starting from a non-Activity context; the read grant lets the viewer
        // open the content URI.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // If no app handles ACTION_VIEW for this type, the catch offers the file through an
    // ACTION_SEND chooser instead.
    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        // Fallback: Share-Intent
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(shareIntent, "Datei öffnen mit …").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
