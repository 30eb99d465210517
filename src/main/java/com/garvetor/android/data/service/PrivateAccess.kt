package com.garvetor.android.data.service

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.StorageReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Firebase bleibt Identitätsanbieter; private Zugriffe laufen über eigene HTTPS-Funktionen mit ID-Token. */
object PrivateAccess {
    // The garvetor.functions setting points the app at another functions server (the stand-in in
    // stubs/).
    internal val functions: String
        get() = System.getProperty("garvetor.functions", "https://functions.example/")

    /** Schreibt Storage-Links des eigenen Buckets auf den geschützten Dateiendpunkt um. */
    fun protectedUrl(raw: String): String {
        // Strings that do not parse as a URL are returned unchanged.
        val url = runCatching { java.net.URL(raw) }.getOrNull() ?: return raw
        val bucketPrefix = "/v0/b/$bucket/o/"
        // Only HTTPS links to the storage host under this bucket's prefix are rewritten; any other
        // address passes through as is.
        if (url.protocol != "https" || url.host != "firebasestorage.googleapis.com" || !url.path.startsWith(bucketPrefix)) return raw
        // URLDecoder turns '+' into a space, so a literal plus is escaped first and survives:
        // "a+b%2Fc.jpg" becomes "a+b/c.jpg".
        val path = URLDecoder.decode(url.path.removePrefix(bucketPrefix).replace("+", "%2B"), "UTF-8")
        // Encoding again also escapes the slashes, so the whole object path travels as one query
        // value.
        val encoded = URLEncoder.encode(path, "UTF-8")
        return "${functions}garvetorPrivateFiles/content?path=$encoded"
    }

    /** Der Storage-Link eines Objekts im eigenen Bucket, in der Form, die protectedUrl umschreibt. */
    fun storageUrl(ref: StorageReference): String =
        "https://firebasestorage.googleapis.com/v0/b/$bucket/o/${URLEncoder.encode(ref.path.trim('/'), "UTF-8")}?alt=media"

    fun isProtected(raw: String): Boolean =
        protectedUrl(raw).startsWith("${functions}garvetorPrivateFiles/")

    /** Hängt das ID-Token nur an Adressen der eigenen Dateifunktion an. */
    fun connection(url: java.net.URL): HttpURLConnection {
        // A raw storage link is rewritten before opening, so it also gets the token.
        val target = protectedUrl(url.toString())
        val connection = URL(target).openConnection() as HttpURLConnection
        if (target.startsWith("${functions}garvetorPrivateFiles/")) {
            connection.setRequestProperty("Authorization", "Bearer ${token()}")
            // Redirects from the file function are not followed automatically; the caller receives
            // the 3xx response itself.
            connection.instanceFollowRedirects = false
        }
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        return connection
    }

    private val bucket = "files.example"

    /**
     * Blocks for up to 15 seconds and must not run on the main thread; without a signed-in user,
     * requireNotNull throws.
     */
    fun token(): String =
        Tasks.await(requireNotNull(FirebaseAuth.getInstance().currentUser).getIdToken(false), 15, TimeUnit.SECONDS).token
            ?: error("Bitte erneut anmelden.")

    internal suspend fun request(
        function: String,
        action: String,
        body: JSONObject,
        method: String = "POST",
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL("$functions$function/$action").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // A GET request sends no body.
            connection.doOutput = method != "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Authorization", "Bearer ${token()}")
            connection.setRequestProperty("Content-Type", "application/json")
            if (connection.doOutput) {
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // The server's "error" text becomes the exception message; an error response without
            // a JSON body, such as a gateway's page, gets the general message.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val result = runCatching { JSONObject(stream.bufferedReader().use { it.readText() }) }.getOrElse { if (code in 200..299) throw it else JSONObject() }
            if (code !in 200..299) error(result.optString("error", "Die Anfrage ist fehlgeschlagen."))
            result
        } finally {
            connection.disconnect()
        }
    }

    suspend fun channel(action: String, body: JSONObject): JSONObject =
        request("garvetorChannelAccess", action, body)

    suspend fun seal(ref: StorageReference): String =
        request("garvetorPrivateFiles", "seal", JSONObject().put("path", ref.path)).getString("url")
}
