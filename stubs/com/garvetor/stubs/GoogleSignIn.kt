// Stand-in for Google's sign-in (the account picker that hands the app a Google ID token), which can't run
// here: it asks for the Google account's e-mail and hands over an unsigned ID token (a JWT) naming that account,
// which the Auth stand-in accepts through GoogleAuthProvider.getCredential(idToken, null).
package com.garvetor.stubs

import android.app.AlertDialog
import android.content.Context
import android.util.Base64
import android.widget.EditText
import org.json.JSONObject

object GoogleSignIn {
    fun requestIdToken(context: Context, onToken: (String) -> Unit, onError: (String) -> Unit) {
        val field = EditText(context).apply { hint = "E-Mail des Google-Kontos" }
        AlertDialog.Builder(context)
            .setTitle("Google-Konto wählen")
            .setView(field)
            .setNegativeButton("Abbrechen") { _, _ -> onError("Die Google-Anmeldung wurde abgebrochen.") }
            .setPositiveButton("Weiter") { _, _ ->
                val email = field.text.toString().trim().lowercase()
                if (!email.contains('@')) onError("Die Google-Anmeldung ist fehlgeschlagen.")
                else onToken(idToken(email))
            }
            .show()
    }

    private fun idToken(email: String): String {
        fun part(json: JSONObject) =
            Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val claims = JSONObject().put("sub", email.hashCode().toUInt().toString()).put("email", email)
            .put("name", email.substringBefore('@'))
        return part(JSONObject().put("alg", "none")) + "." + part(claims) + "."
    }
}
