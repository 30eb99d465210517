/*
 * Downloads up to 262144 characters of a page with 5-second connect and read timeouts, then
 * extracts a title and an image URL by regex. An og:title meta tag takes priority over the <title>
 * element, and any failure propagates to the caller.
 */
package com.garvetor.android.ui.components

import com.garvetor.android.data.service.PrivateAccess
import java.net.URL

/** Best-effort fetch of a page's Open Graph title (or <title>) and image. */
internal fun fetchLinkPreview(url: String): Pair<String?, String?> {
    val connection = PrivateAccess.connection(URL(url)).apply {
        connectTimeout = 5000
        readTimeout = 5000
    }
    val html = connection.inputStream.bufferedReader().use { reader ->
        buildString {
            val buffer = CharArray(4096)
            var read = 0
            // Reads at most 262144 characters of the page
            while (length < 262_144 && reader.read(buffer, 0, minOf(buffer.size, 262_144 - length)).also { read = it } >= 0) append(buffer, 0, read)
        }
    }
    // Picks the first meta tag whose property or name equals key and returns its content value,
    // which must close with the same quote mark it opened with, or null if none matches.
    fun meta(key: String): String? {
        val tag = Regex("""<meta\b[^>]*>""", RegexOption.IGNORE_CASE).findAll(html)
            .map { it.value }
            .firstOrNull { Regex("""(?:property|name)\s*=\s*['"]${Regex.escape(key)}['"]""", RegexOption.IGNORE_CASE).containsMatchIn(it) }
        return tag?.let { Regex("""content\s*=\s*(['"])(.*?)\1""", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(2) }
    }
    val title = meta("og:title")
        ?: Regex("""<title[^>]*>(.*?)</title>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .find(html)?.groupValues?.get(1)
    // Resolves the og:image value against the page URL, so a relative value such as "/a.png"
    // becomes an absolute URL on the page's own scheme and host.
    val image = meta("og:image")?.let { URL(URL(url), it).toString() }
    return title to image
}
