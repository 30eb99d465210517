/*
 * Trims and checks sign-in input: e-mail addresses by UTF-8 byte length and a loose pattern, and
 * public usernames by rejecting blank or contact-like values.
 */
package com.garvetor.android.ui.screens.auth

object AuthInputValidation {
    const val resetConfirmation =
        "Falls f\u00fcr diese Adresse ein Konto vorhanden ist und ein Zur\u00fccksetzen m\u00f6glich ist, erhältst du eine E-Mail. Bitte prüfe auch Spam und Werbung. Bei Google- oder SMS-Anmeldung kannst du dich weiterhin über diese Methode anmelden."

    fun normalizedEmail(value: String): String =
        value.trim()

    fun isValidEmail(value: String): Boolean {
        val normalized = normalizedEmail(value)
        return normalized.toByteArray().size <= 254 &&
            normalized.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
    }

    // Returns null for blank names and for names that look like an e-mail address or a phone number.
    fun publicUsername(value: String): String? {
        val normalized = value.trim()
        // A lone "+" also counts, since all() is true on an empty rest.
        val plusNumber = normalized.startsWith("+") &&
            normalized.drop(1).all { it.isDigit() }
        return normalized.takeIf {
            it.isNotEmpty() && !it.contains('@') && !plusNumber
        }
    }
}
