// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here serves:
// the sign-in service's accounts kept in memory, one per process, with only the members the app calls.
package com.google.firebase.auth

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class FirebaseAuth private constructor() {
    private val accounts = CopyOnWriteArrayList<FirebaseUser>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    internal val sentCodes = ConcurrentHashMap<String, Pair<String, String>>()

    /**
     * The signed-in user lives only in memory and is null again after a process restart, while the
     * SDK keeps the session across restarts.
     */
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(accounts) {
        when {
            accounts.any { it.email.equals(email, ignoreCase = true) } -> failed("The email address is already in use by another account.")
            password.length < 6 -> failed("The given password is invalid. [ Password should be at least 6 characters ]")
            else -> signIn(FirebaseUser(this, newUid(), email.lowercase(), password = password).also(accounts::add))
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts.firstOrNull { it.email.equals(email, ignoreCase = true) && it.password != null }
            ?: return failed("There is no user record corresponding to this identifier. The user may have been deleted.")
        if (account.password != password) return failed("The password is invalid or the user does not have a password.")
        return signIn(account)
    }

    /** A Google ID token is a JWT whose payload names the Google account (sub, email, name, picture); one account per e-mail. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = synchronized(accounts) {
        when (credential) {
            is PhoneAuthCredential -> {
                val (phoneNumber, code) = sentCodes[credential.verificationId] ?: return failed("The verification ID used to create the phone auth credential is invalid.")
                if (code != credential.smsCode) return failed("The SMS verification code used to create the phone auth credential is invalid.")
                sentCodes.remove(credential.verificationId)
                signIn(accounts.firstOrNull { it.phoneNumber == phoneNumber } ?: FirebaseUser(this, newUid(), null, phoneNumber = phoneNumber).also(accounts::add))
            }
            is GoogleAuthCredential -> {
                val claims = runCatching {
                    // Only the token's payload is read and nothing checks the token itself, while
                    // the SDK sends it to the service, which validates it with Google before
                    // signing in.
                    JSONObject(String(Base64.decode(credential.idToken.orEmpty().split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
                }.getOrNull()?.takeIf { it.optString("sub").isNotEmpty() && it.optString("email").isNotEmpty() }
                    ?: return failed("Invalid Idp Response: the Google id_token is malformed.")
                val email = claims.getString("email").lowercase()
                signIn(accounts.firstOrNull { it.email == email } ?: FirebaseUser(
                    this, newUid(), email,
                    claims.optString("name").ifEmpty { null },
                    claims.optString("picture").ifEmpty { null }?.let(Uri::parse),
                ).also(accounts::add))
            }
            else -> failed("The supplied auth credential is malformed.")
        }
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        Handler(Looper.getMainLooper()).post { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    /** For the functions stand-in: the uid whose ID token this is, or null for an unknown token. */
    fun uidForIdToken(token: String): String? = tokens[token]

    internal fun newIdToken(uid: String): String = UUID.randomUUID().toString().also { tokens[it] = uid }

    private fun signIn(account: FirebaseUser): Task<AuthResult> {
        currentUser = account
        notifyListeners()
        return Tasks.forResult(AuthResult())
    }

    private fun notifyListeners() {
        // Called on the main thread, as the SDK does.
        listeners.forEach { listener -> Handler(Looper.getMainLooper()).post { if (listener in listeners) listener.onAuthStateChanged(this) } }
    }

    private fun newUid(): String = ByteArray(21).also(random::nextBytes).let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP) }.take(28)

    /**
     * Every failure is a plain FirebaseException, while the SDK uses FirebaseAuthException
     * subclasses such as FirebaseAuthUserCollisionException or
     * FirebaseAuthInvalidCredentialsException.
     */
    private fun <T> failed(message: String): Task<T> = Tasks.forException(FirebaseException(message))

    companion object {
        private val random = SecureRandom()
        private val single by lazy { FirebaseAuth() }
        @JvmStatic fun getInstance(): FirebaseAuth = single
    }
}

/** One account of the service; the signed-in user is the account itself. */
class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val email: String?,
    val displayName: String? = null,
    photoUrl: Uri? = null,
    internal val password: String? = null,
    internal val phoneNumber: String? = null,
) {
    @Volatile var photoUrl: Uri? = photoUrl
        private set
    @Volatile private var idToken: String? = null

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        // A request built without setPhotoUri clears the photo here, while in the SDK an unset
        // photo is left as it was; there is also no display name to change.
        photoUrl = request.photoUri
        return Tasks.forResult(null)
    }

    /** The token identifies this user to the functions stand-in (FirebaseAuth.uidForIdToken). */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        // The token is a random UUID that never expires, while the SDK returns a signed JWT that
        // expires after an hour.
        val token = idToken.takeUnless { forceRefresh } ?: auth.newIdToken(uid).also { idToken = it }
        return Tasks.forResult(GetTokenResult(token))
    }
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor()

open class AuthCredential internal constructor()

internal class GoogleAuthCredential(val idToken: String?) : AuthCredential()

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String) : AuthCredential()

class GoogleAuthProvider private constructor() {
    companion object {
        @JvmStatic fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
    }
}

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        @JvmStatic fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential = PhoneAuthCredential(verificationId, smsCode)

        /** The SMS goes to the log (tag "SMS"); its code signs in through getCredential. */
        @JvmStatic fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val callbacks = options.callbacks
            val main = Handler(Looper.getMainLooper())
            if (!options.phoneNumber.matches(Regex("\\+[1-9][0-9]{6,14}"))) {
                main.post { callbacks.onVerificationFailed(FirebaseException("The format of the phone number provided is incorrect.")) }
                return
            }
            val verificationId = UUID.randomUUID().toString()
            val code = "%06d".format(SecureRandom().nextInt(1_000_000))
            options.auth.sentCodes[verificationId] = options.phoneNumber to code
            android.util.Log.i("SMS", "${options.phoneNumber}: $code")
            // onVerificationCompleted is never called, so the code from the log must always be
            // entered, while the SDK can verify instantly or read the SMS itself.
            main.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
        }
    }
}

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber: String? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String): Builder = also { this.phoneNumber = phoneNumber }
        fun setTimeout(timeout: Long, unit: TimeUnit): Builder = this
        fun setActivity(activity: Activity): Builder = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks): Builder = also { this.callbacks = callbacks }
        fun build(): PhoneAuthOptions =
            PhoneAuthOptions(auth, requireNotNull(phoneNumber) { "You must specify a phone number." }, requireNotNull(callbacks) { "You must specify callbacks." })
    }

    companion object {
        @JvmStatic fun newBuilder(auth: FirebaseAuth): Builder = Builder(auth)
    }
}

class UserProfileChangeRequest private constructor(internal val photoUri: Uri?) {
    class Builder {
        private var photoUri: Uri? = null
        fun setPhotoUri(photoUri: Uri?): Builder = also { this.photoUri = photoUri }
        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(photoUri)
    }
}
