/*
 * Drives the sign-in screens by turning UI calls into Firebase Authentication requests and
 * publishing each outcome through read-only state flows that the screen observes. Email, Google
 * and phone sign-in move authState through Loading to Authenticated or Error. Email registration
 * writes a Firestore profile under profiles/<uid> from the entered details, while Google and phone
 * sign-in create one only when none exists. Password reset posts JSON to an HTTP endpoint instead,
 * with a one-minute cooldown and a flag that blocks overlapping requests. Phone sign-in takes two
 * steps: sendPhoneCode stores a verification id that verifyPhoneCode needs.
 */
package com.garvetor.android.ui.screens.auth

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.garvetor.android.data.model.UserProfile
import com.garvetor.android.data.service.PrivateAccess
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/**
 * The defaults use the shared Firebase instances, and callers can pass other instances instead.
 */
class AuthViewModel(
    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) : ViewModel() {

    /**
     * This is the single result the screen renders. Every flow writes it, so the latest write
     * wins.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * true shows login and false shows registration.
     */
    private val _isLoginMode = MutableStateFlow(true)
    val isLoginMode: StateFlow<Boolean> = _isLoginMode.asStateFlow()

    /**
     * Admin registration implies registration mode. From admin mode (login false, admin true),
     * toggleAuthMode gives login true and admin false.
     */
    private val _isAdminRegisterMode = MutableStateFlow(false)
    val isAdminRegisterMode: StateFlow<Boolean> = _isAdminRegisterMode.asStateFlow()

    fun toggleAuthMode() {
        _isLoginMode.value = !_isLoginMode.value
        _isAdminRegisterMode.value = false
    }

    fun toggleAdminRegister(enabled: Boolean) {
        _isAdminRegisterMode.value = enabled
        if (enabled) _isLoginMode.value = false
    }

    /**
     * Carries a success message apart from authState. A new reset request clears it.
     */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()
    /**
     * Epoch milliseconds before which another reset is refused. The initial 0 lets the first
     * request through at once.
     */
    private var resetCooldownUntil: Long = 0L
    /**
     * Set before the reset coroutine starts and cleared in its finally, so a second tap is ignored
     * while a request is running.
     */
    private var resettingPassword = false

    // Sets the auth state from the current Firebase session
    fun checkAuthState() {
        // Runs synchronously and never sets Loading. Any exception is treated as signed out.
        try {
            val currentUser = firebaseAuth.currentUser
            if (currentUser != null) {
                _authState.value = AuthState.Authenticated
            } else {
                _authState.value = AuthState.Idle
            }
        } catch (e: Exception) {
            e.printStackTrace()
            _authState.value = AuthState.Idle
        }
    }
    // Login with Email and Password
    fun signInWithEmailAndPassword(email: String, password: String) {
        viewModelScope.launch {
            _authState.value = AuthState.Loading
            try {
                // Only the email is trimmed, so spaces in the password still count. await throws
                // when the task fails, which lands in the catch.
                firebaseAuth.signInWithEmailAndPassword(email.trim(), password).await()
                if (firebaseAuth.currentUser != null) {
                    _authState.value = AuthState.Authenticated
                } else {
                    _authState.value = AuthState.Error("Authentication failed - no user")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _authState.value = AuthState.Error(e.message ?: "Authentication failed")
            }
        }
    }

    fun createUserWithEmailAndPassword(
        email: String,
        password: String,
        fullName: String,
        username: String
    ) {
        // Validation runs before launch, so bad input sets Error at once, skips Loading and
        // creates no account. publicUsername returns null for a rejected username.
        val cleanEmail = AuthInputValidation.normalizedEmail(email)
        val publicName = AuthInputValidation.publicUsername(username)
        val cleanFullName = fullName.trim()
        if (
            !AuthInputValidation.isValidEmail(cleanEmail) ||
            publicName == null ||
            cleanFullName.isEmpty()
        ) {
            _authState.value = AuthState.Error(
                "Bitte gib einen Namen, eine gültige E-Mail und einen öffentlichen " +
                    "Benutzernamen ohne E-Mail-Adresse oder Telefonnummer ein."
            )
            return
        }
        viewModelScope.launch {
            _authState.value = AuthState.Loading
            try {
                // The account exists from here on. If the profile write below throws, the catch
                // still reports Error while the user stays signed in.
                firebaseAuth.createUserWithEmailAndPassword(cleanEmail, password).await()
                val user = firebaseAuth.currentUser
                if (user != null) {
                    val profile = UserProfile(
                        id = user.uid,
                        username = publicName,
                        fullName = cleanFullName,
                        email = cleanEmail,
                        role = "member",
                        createdAt = com.google.firebase.Timestamp.now()
                    )
                    // set replaces any document already stored under this uid.
                    firestore.collection("profiles").document(user.uid).set(profile).await()
                    _authState.value = AuthState.Authenticated
                } else {
                    _authState.value = AuthState.Error("Registration failed")
                }
            } catch (e: Exception) {
                _authState.value = AuthState.Error(e.message ?: "Registration failed")
            }
        }
    }

    fun registerAdmin(
        email: String,
        password: String,
        responsibleName: String,
        churchName: String,
        website: String,
        address: String,
        phone: String
    ) {
        // Makes no Firebase call and always reports that no account was created.
        _authState.value = AuthState.Error(
            "Neue Gemeinden werden mit einem Einrichtungscode auf create.example eingerichtet. Es wurde kein Konto angelegt."
        )
    }

    // Google Sign In with an idToken obtained in the UI
    fun signInWithGoogle(idToken: String) {
        viewModelScope.launch {
            _authState.value = AuthState.Loading
            try {
                // The access token is null because the UI supplies only the id token.
                val credential = GoogleAuthProvider.getCredential(idToken, null)
                firebaseAuth.signInWithCredential(credential).await()
                // Authenticated is set only after the profile exists. If the profile read or write
                // fails, the state becomes Error even though the Firebase session remains.
                ensureProfile()
                _authState.value = AuthState.Authenticated
            } catch (e: Exception) {
                _authState.value = AuthState.Error(e.message ?: "Die Google-Anmeldung ist fehlgeschlagen.")
            }
        }
    }

    /**
     * requireNotNull throws when no user is signed in, and the caller's catch turns that into
     * Error. An existing profile is left untouched, so returning users keep their stored fields.
     */
    private suspend fun ensureProfile() {
        val user = requireNotNull(firebaseAuth.currentUser)
        val reference = firestore.collection("profiles").document(user.uid)
        val snapshot = reference.get().await()
        if (snapshot.exists()) return
        reference.set(
            UserProfile(
                id = user.uid,
                username = user.email?.substringBefore("@").orEmpty(),
                fullName = user.displayName.orEmpty(),
                email = user.email.orEmpty(),
                avatarUrl = user.photoUrl?.toString(),
                createdAt = com.google.firebase.Timestamp.now()
            )
        ).await()
    }

    fun resetPassword(email: String) {
        // A request already in flight makes further calls return silently.
        if (resettingPassword) return
        val cleanEmail = AuthInputValidation.normalizedEmail(email)
        if (!AuthInputValidation.isValidEmail(cleanEmail)) {
            handleError("Bitte gib zuerst eine gültige E-Mail-Adresse ein.")
            return
        }
        // Negative when the cooldown has passed or was never set.
        val waitMs = resetCooldownUntil - System.currentTimeMillis()
        if (waitMs > 0) {
            // Rounds up to whole seconds: 1500 ms gives 2 and 1000 ms gives 1.
            val seconds = (waitMs + 999) / 1000
            handleError("Bitte warte noch $seconds Sekunden, bevor du eine weitere E-Mail anforderst.")
            return
        }
        resettingPassword = true
        _notice.value = null
        viewModelScope.launch {
            try {
                // The blocking HttpURLConnection runs on the IO dispatcher, off the main thread.
                withContext(Dispatchers.IO) {
                    val connection = (
                        URL(
                            "${PrivateAccess.functions}authEmail"
                        ).openConnection() as HttpURLConnection
                    )
                    try {
                        connection.requestMethod = "POST"
                        // Connecting may take up to 15 s and reading up to 30 s before an
                        // exception ends the request.
                        connection.connectTimeout = 15000
                        connection.readTimeout = 30000
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        // use closes the stream after writing a body such as
                        // {"kind":"reset","email":"..."}.
                        connection.outputStream.use { output ->
                            output.write(
                                JSONObject()
                                    .put("kind", "reset")
                                    .put("email", cleanEmail)
                                    .toString()
                                    .toByteArray(Charsets.UTF_8)
                            )
                        }
                        // responseCode completes the request and blocks until the status arrives.
                        val status = connection.responseCode
                        // errorStream can be null for non-2xx statuses, and the body then falls
                        // back to "{}".
                        val stream = if (status in 200..299) {
                            connection.inputStream
                        } else {
                            connection.errorStream
                        }
                        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
                        // A body that is not JSON throws JSONException, which is reported through
                        // handleError.
                        val result = JSONObject(body)
                        // Success needs a 2xx status and "ok": true. Otherwise the server's
                        // "error" text becomes the message.
                        if (status !in 200..299 || !result.optBoolean("ok")) {
                            throw IllegalStateException(
                                result.optString(
                                    "error",
                                    "Die E-Mail konnte gerade nicht angefordert werden."
                                )
                            )
                        }
                    } finally {
                        // Runs on success and on failure, so the connection is always released.
                        connection.disconnect()
                    }
                }
                // The cooldown starts only after a success, so a failed request can be retried
                // immediately.
                resetCooldownUntil = System.currentTimeMillis() + 60_000
                _authState.value = AuthState.Idle
                _notice.value = AuthInputValidation.resetConfirmation
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                handleError(error.message ?: "Die E-Mail konnte nicht gesendet werden.")
            } finally {
                // Cleared on every outcome, including cancellation.
                resettingPassword = false
            }
        }
    }

    /**
     * Stays null until Firebase reports the SMS as sent.
     */
    private val _verificationId = MutableStateFlow<String?>(null)
    val verificationId: StateFlow<String?> = _verificationId.asStateFlow()

    /**
     * Request SMS code.
     * Caller must pass the current Activity context.
     */
    fun sendPhoneCode(activity: Activity, number: String) {
        // Loading is set before validation, so a rejected number goes Loading then Error.
        _authState.value = AuthState.Loading
        try {
            // The trimmed number must carry a country prefix: +4915… passes, while 0151… is
            // rejected.
            if (!number.trim().startsWith("+")) throw IllegalArgumentException("Bitte gib die Telefonnummer mit Ländervorwahl ein, zum Beispiel +49.")
            val options = PhoneAuthOptions.newBuilder(firebaseAuth)
                .setPhoneNumber(number.trim())
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(activity)
                .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    // Firebase may verify the number without the user typing a code, and this path
                    // signs in directly.
                    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                        signInPhone(credential)
                    }

                    override fun onVerificationFailed(e: FirebaseException) {
                        handleError(e.message ?: "Die SMS konnte nicht gesendet werden.")
                    }

                    override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                        // Moving to Idle leaves Loading so the UI can ask for the code.
                        _verificationId.value = verificationId
                        _authState.value = AuthState.Idle
                    }
                })
                .build()
            PhoneAuthProvider.verifyPhoneNumber(options)
        } catch (e: Exception) {
            handleError(e.message ?: "Ungültige Telefonnummer.")
        }
    }

    fun verifyPhoneCode(code: String) {
        // Calls made before onCodeSent are ignored.
        val verificationId = _verificationId.value ?: return
        val credential = PhoneAuthProvider.getCredential(verificationId, code.trim())
        signInPhone(credential)
    }

    // Phone Number verification
    private fun signInPhone(credential: PhoneAuthCredential) {
        // Shared by automatic verification and verifyPhoneCode, so both create the profile the
        // same way.
        viewModelScope.launch {
            _authState.value = AuthState.Loading
            try {
                firebaseAuth.signInWithCredential(credential).await()
                ensureProfile()
                _authState.value = AuthState.Authenticated
            } catch (e: Exception) {
                handleError(e.message ?: "Der SMS-Code ist ungültig.")
            }
        }
    }

    /**
     * Public so the screen can report its own errors through the same state.
     */
    fun handleError(message: String) {
        _authState.value = AuthState.Error(message)
    }

    fun signOut() {
        // verificationId and notice are not cleared here.
        firebaseAuth.signOut()
        _authState.value = AuthState.Idle
    }
}
