/*
 * Downloads a PDF from the url into the app cache and shows it one page at a time in a full-screen
 * dialog, with pinch zoom, panning, paging and sharing. The first effect publishes the cached
 * file. The second effect runs on every change of file or page: it renders that page into a bitmap
 * and records the page count. The buttons change page, which resets zoom and pan through their
 * remember keys. A failure in either effect is stored in error, which the content area shows
 * instead of the bitmap.
 */
package com.garvetor.android.ui.components.media

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.garvetor.android.data.service.PrivateAccess
import com.garvetor.android.ui.theme.appEntrance
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PdfDocumentViewer(
    url: String,
    title: String,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // These states are keyed by url, so showing another document starts over; scale and offset are
    // also keyed by page, so every page turn starts unzoomed.
    var file by remember(url) { mutableStateOf<File?>(null) }
    var bitmap by remember(url) { mutableStateOf<Bitmap?>(null) }
    var page by remember(url) { mutableIntStateOf(0) }
    var scale by remember(page, url) { mutableFloatStateOf(1f) }
    var offset by remember(page, url) { mutableStateOf(Offset.Zero) }
    // Stays 0 until the first render finishes, which keeps the forward button disabled until the
    // page count is known.
    var pages by remember(url) { mutableIntStateOf(0) }
    var error by remember(url) { mutableStateOf<String?>(null) }

    LaunchedEffect(url) {
        try {
            file = withContext(Dispatchers.IO) {
                // A hex SHA-256 of the url gives a fixed-length filename whatever characters the
                // url holds, and the same url maps to the same file, so a cached copy skips the
                // download.
                val key = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
                val target = File(context.cacheDir, "$key.pdf")
                // A target file only appears through the rename of a fully written part file, so
                // its presence means a finished download.
                if (!target.exists()) {
                    // Writing to a separate part file keeps an interrupted download from ever
                    // looking like a finished PDF.
                    val temp = File(context.cacheDir, "$key.part")
                    val connection = PrivateAccess.connection(URL(url)).apply {
                        // Connect and each read give up after 15 seconds; the resulting exception
                        // ends up in error.
                        connectTimeout = 15_000; readTimeout = 15_000
                    }
                    try {
                        connection.inputStream.use { input ->
                            temp.outputStream().use { output ->
                                val buffer = ByteArray(8192)
                                var total = 0L
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    total += read
                                    // Checked before each chunk is written: a running total of
                                    // exactly 52,428,800 bytes passes, and one byte more throws
                                    // IllegalArgumentException, whose message is shown as the
                                    // error.
                                    require(total <= 50L * 1024L * 1024L) { "Die Datei ist größer als 50 MB." }
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                        // If the rename fails, check throws IllegalStateException, which the catch
                        // below handles like any download failure.
                        check(temp.renameTo(target))
                    } catch (throwable: Throwable) {
                        // The partial file is removed and the exception is rethrown, so the outer
                        // handler still reports it.
                        temp.delete(); throw throwable
                    }
                    temp.delete()
                }
                target
            }
        } catch (exception: Exception) {
            // Cancellation, from a url change or the dialog leaving composition, is rethrown so it
            // is not shown as an error.
            if (exception is CancellationException) throw exception
            error = exception.message
        }
    }

    LaunchedEffect(file, page) {
        // Does nothing until the download has set file; the effect restarts once it does.
        val target = file ?: return@LaunchedEffect
        try {
            val rendered = withContext(Dispatchers.IO) {
                // The file is reopened for each page, and use closes the page, the renderer and
                // the descriptor in that order.
                ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                    PdfRenderer(descriptor).use { renderer ->
                        renderer.openPage(page.coerceIn(0, renderer.pageCount - 1)).use { current ->
                            // An oversized PDF page must not become one oversized bitmap.
                            // Bound the raster resolution while preserving its aspect ratio: 1200
                            // px wide, narrower where the page would pass 2400 px in height.
                            val targetWidth = minOf(1200.0, 2400.0 * current.width / current.height)
                            val targetHeight = (targetWidth * current.height / current.width)
                                .toInt().coerceIn(1, 2400)
                            val pageBitmap = Bitmap.createBitmap(targetWidth.toInt().coerceAtLeast(1), targetHeight, Bitmap.Config.ARGB_8888)
                            // The bitmap starts transparent; a white fill keeps pages without
                            // their own background readable.
                            pageBitmap.eraseColor(Color.WHITE)
                            current.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            // The page count travels out with the bitmap, so the paging bounds are
                            // only set once a page has actually rendered.
                            pageBitmap to renderer.pageCount
                        }
                    }
                }
            }
            bitmap = rendered.first
            // A successful render clears any earlier error so the new page becomes visible.
            error = null
            pages = rendered.second
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            error = "PDF konnte nicht geöffnet werden. ${exception.message.orEmpty()}"
        }
    }

    // Turning off the platform default width lets the dialog span the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Row {
                    TextButton(onClick = onDismiss) { Text("Schließen") }
                    // Shares the cached file through a FileProvider content uri, and the
                    // read-permission flag lets the receiving app open it; the button stays
                    // disabled until the download finishes.
                    TextButton(onClick = {
                        file?.let { stable ->
                            val stableUri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.fileprovider",
                                stable
                            )
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND)
                                        .setType("application/pdf")
                                        .putExtra(Intent.EXTRA_STREAM, stableUri)
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                    "PDF teilen"
                                )
                            )
                        }
                    }, enabled = file != null) { Text("Teilen") }
                }
                Box(
                    Modifier.weight(1f).fillMaxWidth().clipToBounds(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Error is checked first, so a failed render hides the last good page.
                    when {
                        error != null -> Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                        bitmap != null -> Image(
                            bitmap!!.asImageBitmap(), "PDF Seite ${page + 1}",
                            Modifier
                                .fillMaxSize()
                                .appEntrance(page)
                                .pointerInput(page) {
                                    // Zoom is clamped to 1–4×. Pan is limited so the scaled image
                                    // never uncovers the box: at scale 2 in a 1000 px wide box,
                                    // limitX = 1000·1/2 = 500.
                                    detectTransformGestures { _, pan, zoom, _ ->
                                        scale = (scale * zoom).coerceIn(1f, 4f)
                                        // Zooming back to 1× recenters the page.
                                        offset = if (scale == 1f) {
                                            Offset.Zero
                                        } else {
                                            val next = offset + pan
                                            val limitX = size.width * (scale - 1f) / 2f
                                            val limitY = size.height * (scale - 1f) / 2f
                                            Offset(next.x.coerceIn(-limitX, limitX), next.y.coerceIn(-limitY, limitY))
                                        }
                                    }
                                }
                                .graphicsLayer {
                                    // graphicsLayer scales around the center by default, which is
                                    // why the pan limits are symmetric.
                                    scaleX = scale; scaleY = scale
                                    translationX = offset.x; translationY = offset.y
                                }
                        )
                        else -> CircularProgressIndicator()
                    }
                }
                Row {
                    // Changing page restarts the render effect and, through the remember keys,
                    // resets zoom and pan.
                    TextButton(onClick = { page -= 1 }, enabled = page > 0) { Text("Zurück") }
                    // Shows "1 / 0" until the first render has supplied the page count.
                    Text("${page + 1} / $pages", Modifier.padding(12.dp))
                    TextButton(onClick = { page += 1 }, enabled = page + 1 < pages) { Text("Weiter") }
                }
            }
        }
    }
}
