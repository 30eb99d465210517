package com.garvetor.android.ui.components

import android.text.Html
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Web-style link buttons: a card per URL in the text, with the page title (and preview
 *  image when available), fetched best-effort in the background. Falls back to the host
 *  while loading or when fetching fails/times out. Caps fetched pages to keep this light. */
@Composable
fun LinkPreviewCards(text: String) {
    // Re-extracts only when the text changes, not on every recomposition.
    val urls = remember(text) { LinkUrls.extract(text) }
    val uriHandler = LocalUriHandler.current
    urls.forEach { url ->
        var title by remember(url) { mutableStateOf(runCatching { URL(url).host }.getOrDefault(url)) }
        var image by remember(url) { mutableStateOf<String?>(null) }
        LaunchedEffect(url) {
            try {
                val (pageTitle, imageUrl) = withContext(Dispatchers.IO) { fetchLinkPreview(url) }
                // Regex-extracted titles are still HTML-escaped, so entities like "&amp;" are
                // decoded to "&". A blank or missing title keeps the host fallback.
                if (!pageTitle.isNullOrBlank()) title = Html.fromHtml(pageTitle, Html.FROM_HTML_MODE_LEGACY).toString().trim()
                image = imageUrl
            } catch (exception: CancellationException) {
                // Cancellation must propagate so the effect stops when this URL leaves composition
                // or changes; swallowing it would keep the coroutine running.
                throw exception
            } catch (_: Exception) { }
        }
        OutlinedCard(
            onClick = { runCatching { uriHandler.openUri(url) } },
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                image?.let {
                    AsyncImage(
                        model = it,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().height(110.dp)
                    )
                }
                Text(text = title, style = MaterialTheme.typography.titleSmall, maxLines = 2)
                Text(
                    text = runCatching { URL(url).host }.getOrDefault(url),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
