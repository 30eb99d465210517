// Stand-in for the app's own HTTPS functions (https://functions.example/: garvetorPrivateFiles,
// garvetorPrivacyMembership, garvetorChannelAccess, garvetorFeedback, authEmail), which can't be had here:
// an HTTP server on 127.0.0.1 in the app's process, working on the Firestore, Auth and Storage stand-ins.
package com.garvetor.stubs.functions

import com.garvetor.android.data.model.UserProfile
import com.garvetor.android.data.model.hasPermission
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object FunctionsStandIn {
    /** The setting that points PrivateAccess and AuthViewModel at this server. */
    const val SETTING = "garvetor.functions"

    private const val noticeVersion = "1"
    private const val noticeText =
        "Mit deiner Einwilligung ordnet GarveTor dein Profil der gewählten Gemeinde zu. Deren Mitglieder " +
            "sehen dann deinen Namen, deinen Benutzernamen und dein Profilbild; die Gemeinde sieht deine " +
            "Beiträge, Termine und Gruppen. Die Zuordnung ist freiwillig und lässt sich jederzeit beenden."

    private class Refusal(val status: Int, message: String) : Exception(message)

    private val sealKey = ByteArray(32).also(SecureRandom()::nextBytes)
    private val db get() = FirebaseFirestore.getInstance()

    @Volatile private var base: String? = null

    /** Starts the server once and points the app at it; returns its base URL. */
    @Synchronized
    fun start(): String = (base ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).let { server ->
        server.executor = Executors.newCachedThreadPool { Thread(it, "functions-stand-in").apply { isDaemon = true } }
        server.createContext("/", ::handle)
        server.start()
        "http://127.0.0.1:${server.address.port}/"
    }).also {
        base = it
        // Set on every call: each Robolectric sandbox has its own stand-ins, and so its own server.
        System.setProperty(SETTING, it)
    }

    private fun handle(exchange: HttpExchange) {
        try {
            // A sealed link ends in the file's name (sealed/<name>), after which downloads name their copy.
            val path = exchange.requestURI.path.trim('/').replace(Regex("^garvetorPrivateFiles/sealed/.*"), "garvetorPrivateFiles/sealed")
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
            val method = exchange.requestMethod
            when (path) {
                // Both are reached without an ID token: the reset mail is asked for signed out, and
                // Coil loads sealed pictures without one.
                "authEmail" -> reply(exchange, authEmail(body))
                "garvetorPrivateFiles/sealed" -> {
                    val sealed = query["path"].orEmpty()
                    if (!MessageDigest.isEqual(signature(sealed).toByteArray(), query["sig"].orEmpty().toByteArray())) throw Refusal(403, "Dieser Link ist ungültig.")
                    serve(exchange, sealed)
                }
                else -> {
                    val uid = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                        ?.let { FirebaseAuth.getInstance().uidForIdToken(it) }
                        ?: throw Refusal(401, "Bitte erneut anmelden.")
                    when ("$method $path") {
                        "POST garvetorPrivateFiles/seal" -> reply(exchange, seal(uid, body.optString("path").trim('/')))
                        "GET garvetorPrivateFiles/content" -> serve(exchange, readable(uid, query["path"].orEmpty().trim('/')))
                        "GET garvetorPrivacyMembership/church" -> reply(exchange, JSONObject().put("text", noticeText).put("version", noticeVersion))
                        "POST garvetorPrivacyMembership/church" -> reply(exchange, joinChurch(uid, body))
                        "DELETE garvetorPrivacyMembership/church" -> reply(exchange, leaveChurch(uid, body))
                        "POST garvetorChannelAccess/create" -> reply(exchange, createChannel(uid, body))
                        "POST garvetorChannelAccess/join" -> reply(exchange, joinChannel(uid, body))
                        "POST garvetorFeedback" -> reply(exchange, feedback(uid, body))
                        else -> throw Refusal(404, "Unbekannte Funktion.")
                    }
                }
            }
        } catch (e: Refusal) {
            reply(exchange, JSONObject().put("error", e.message), e.status)
        } catch (e: Exception) {
            reply(exchange, JSONObject().put("error", e.message ?: "Die Anfrage ist fehlgeschlagen."), 500)
        } finally {
            exchange.close()
        }
    }

    private fun reply(exchange: HttpExchange, json: JSONObject, status: Int = 200) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // ── garvetorPrivateFiles ──────────────────────────────────────────────────

    private fun serve(exchange: HttpExchange, path: String) {
        val stored = FirebaseStorage.getInstance().stored(path) ?: throw Refusal(404, "Die Datei wurde nicht gefunden.")
        exchange.responseHeaders.set("Content-Type", stored.contentType ?: "application/octet-stream")
        exchange.sendResponseHeaders(200, stored.bytes.size.toLong())
        exchange.responseBody.write(stored.bytes)
    }

    private fun seal(uid: String, path: String): JSONObject {
        readable(uid, path)
        if (FirebaseStorage.getInstance().stored(path) == null) throw Refusal(404, "Die Datei wurde nicht gefunden.")
        val encoded = URLEncoder.encode(path, "UTF-8")
        val name = URLEncoder.encode(path.substringAfterLast('/'), "UTF-8").replace("+", "%20")
        return JSONObject().put("url", "${base}garvetorPrivateFiles/sealed/$name?path=$encoded&sig=${signature(path)}")
    }

    private fun signature(path: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(sealKey, "HmacSHA256")) }
        return mac.doFinal(path.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    // Church files are for the church's members and group pictures for the group's members;
    // avatars and church logos are seen by everyone signed in.
    private fun readable(uid: String, path: String): String {
        val segments = path.split('/')
        val allowed = when (segments[0]) {
            "posts", "church_documents", "churches" -> profile(uid).getString("churchId") == segments.getOrNull(1)
            "group_images" -> uid in members(db.collection("groups").document(segments.getOrNull(1).orEmpty().substringBeforeLast('_').ifEmpty { "-" }).fetch())
            else -> path.isNotEmpty()
        }
        if (!allowed) throw Refusal(403, "Keine Berechtigung für diese Datei.")
        return path
    }

    // ── garvetorPrivacyMembership ─────────────────────────────────────────────

    private fun joinChurch(uid: String, body: JSONObject): JSONObject {
        if (!body.optBoolean("explicitConsent")) throw Refusal(400, "Ohne ausdrückliche Einwilligung ist keine Zuordnung möglich.")
        if (body.optString("noticeVersion") != noticeVersion) throw Refusal(409, "Der Datenschutzhinweis hat sich geändert. Bitte lies ihn erneut.")
        val churchId = body.optString("churchId")
        if (churchId.isEmpty() || !db.collection("churches").document(churchId).fetch().exists()) throw Refusal(404, "Die Gemeinde wurde nicht gefunden.")
        Tasks.await(db.collection("profiles").document(uid).set(mapOf("churchId" to churchId), SetOptions.merge()))
        return JSONObject().put("ok", true)
    }

    private fun leaveChurch(uid: String, body: JSONObject): JSONObject {
        if (profile(uid).getString("churchId") != body.optString("churchId")) throw Refusal(409, "Du bist kein Mitglied dieser Gemeinde.")
        Tasks.await(db.collection("profiles").document(uid).update("churchId", FieldValue.delete()))
        return JSONObject().put("ok", true)
    }

    // ── garvetorChannelAccess ─────────────────────────────────────────────────

    private fun createChannel(uid: String, body: JSONObject): JSONObject {
        val profile = profile(uid)
        val churchId = profile.getString("churchId") ?: throw Refusal(403, "Bitte tritt zuerst einer Gemeinde bei.")
        if (!mayCreateChannels(profile)) throw Refusal(403, "Du darfst keine Kanäle erstellen.")
        val name = body.optString("name").trim()
        if (name.isEmpty()) throw Refusal(400, "Bitte gib einen Namen ein.")
        val description = body.optString("description").trim()
        val joinMode = body.optString("joinMode").ifBlank { "public" }
        val channelRef = db.collection("channels").document()
        val groupRef = db.collection("groups").document()
        val batch = db.batch()
        batch.set(channelRef, mapOf(
            "name" to name,
            "description" to description,
            "churchId" to churchId,
            "memberIds" to listOf(uid),
            "createdBy" to uid,
            "writerIds" to listOf(uid),
            "joinMode" to joinMode,
            "inviteCode" to if (joinMode == "invite") inviteCode() else null,
            "filesEnabled" to false,
            "createdAt" to Timestamp.now(),
        ))
        // The channel's chat: read-only for members, its creator the admin (as groupData writes it).
        batch.set(groupRef, mapOf(
            "churchId" to churchId,
            "name" to name,
            "description" to description,
            "memberIds" to listOf(uid),
            "adminIds" to listOf(uid),
            "isDirect" to false,
            "isChannel" to true,
            "channelId" to channelRef.id,
            "lastMessageAt" to Timestamp.now(),
            "lastMessageText" to "",
            "lastMessageSenderId" to "",
            "lastMessageSenderName" to "",
            "lastMessageReadBy" to listOf(uid),
            "isReadOnlyForMembers" to true,
            "filesEnabled" to false,
        ))
        batch.update(db.collection("profiles").document(uid), "joinedChannelIds", FieldValue.arrayUnion(channelRef.id))
        Tasks.await(batch.commit())
        return JSONObject().put("channelId", channelRef.id)
    }

    // The app's own rule: founders always, an admin without custom permissions too, otherwise the
    // unexpired custom permission.
    private fun mayCreateChannels(profile: DocumentSnapshot): Boolean =
        profile.toObject(UserProfile::class.java)?.hasPermission("canCreateChannels") == true

    private fun inviteCode(): String {
        val random = SecureRandom()
        return (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
    }

    private fun joinChannel(uid: String, body: JSONObject): JSONObject {
        val channelRef = db.collection("channels").document(body.optString("channelId").ifEmpty { "-" })
        val channel = channelRef.fetch()
        if (!channel.exists()) throw Refusal(404, "Der Kanal wurde nicht gefunden.")
        if (channel.getString("churchId") != profile(uid).getString("churchId")) throw Refusal(403, "Der Kanal gehört nicht zu deiner Gemeinde.")
        // Channels written before joinMode existed say isPublic, as FeedViewModel reads them.
        when (channel.getString("joinMode") ?: if (channel.getBoolean("isPublic") == true) "public" else "invite") {
            "public" -> Unit
            "invite" -> if (channel.getString("inviteCode").isNullOrEmpty() || channel.getString("inviteCode") != body.optString("code").trim().uppercase())
                throw Refusal(403, "Der Einladungscode ist ungültig.")
            else -> throw Refusal(403, "Für diesen Kanal ist eine Beitrittsanfrage nötig.")
        }
        val batch = db.batch()
        batch.update(channelRef, "memberIds", FieldValue.arrayUnion(uid))
        Tasks.await(db.collection("groups").whereEqualTo("channelId", channelRef.id).get()).documents.forEach {
            batch.update(it.reference, "memberIds", FieldValue.arrayUnion(uid))
        }
        batch.update(db.collection("profiles").document(uid), "joinedChannelIds", FieldValue.arrayUnion(channelRef.id))
        Tasks.await(batch.commit())
        return JSONObject().put("ok", true)
    }

    // ── garvetorFeedback, authEmail ───────────────────────────────────────────

    // The request ID names the document, so a retried send is kept once.
    private fun feedback(uid: String, body: JSONObject): JSONObject {
        if (body.optString("message").isBlank()) throw Refusal(400, "Bitte gib eine Nachricht ein.")
        val requestId = body.optString("requestId").ifEmpty { throw Refusal(400, "Die Anfrage ist unvollständig.") }
        val fields = body.keys().asSequence().associateWith { body.get(it) } + mapOf("userId" to uid, "createdAt" to Timestamp.now())
        Tasks.await(db.collection("feedback").document("${uid}_$requestId").set(fields))
        return JSONObject().put("ok", true)
    }

    // Stands in for the mail service: a reset mail for an existing account lands in authEmails;
    // the answer is the same either way, so it does not tell whether an account exists.
    private fun authEmail(body: JSONObject): JSONObject {
        if (body.optString("kind") != "reset") throw Refusal(400, "Unbekannte Anfrage.")
        val email = body.optString("email").trim().lowercase()
        if (!email.contains('@')) throw Refusal(400, "Bitte gib eine gültige E-Mail-Adresse ein.")
        // The account is found by its e-mail whatever its case; the profile keeps it as typed.
        val profiles = Tasks.await(db.collection("profiles").get()).documents.filter { it.getString("email").equals(email, ignoreCase = true) }
        if (profiles.isNotEmpty()) {
            Tasks.await(db.collection("authEmails").add(mapOf("kind" to "reset", "email" to email, "userId" to profiles.first().id, "createdAt" to Timestamp.now())))
        }
        return JSONObject().put("ok", true).put("notice", "Falls für diese Adresse ein Konto vorhanden ist, erhältst du eine E-Mail.")
    }

    // ── Firestore ─────────────────────────────────────────────────────────────

    private fun profile(uid: String): DocumentSnapshot = db.collection("profiles").document(uid).fetch()

    private fun com.google.firebase.firestore.DocumentReference.fetch(): DocumentSnapshot = Tasks.await(get())

    private fun members(group: DocumentSnapshot): List<*> = group.get("memberIds") as? List<*> ?: emptyList<Any>()
}
