package com.garvetor.android.ui.screens.auth

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garvetor.stubs.GoogleSignIn

@Composable
fun AuthScreen(onAuthSuccess: () -> Unit, viewModel: AuthViewModel) {
    val state by viewModel.authState.collectAsState()
    val isLoginMode by viewModel.isLoginMode.collectAsState()
    val isAdminRegisterMode by viewModel.isAdminRegisterMode.collectAsState()
    val notice by viewModel.notice.collectAsState()
    val verificationId by viewModel.verificationId.collectAsState()
    val context = LocalContext.current
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var fullName by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var churchName by rememberSaveable { mutableStateOf("") }
    var website by rememberSaveable { mutableStateOf("") }
    var address by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var phoneNumber by rememberSaveable { mutableStateOf("") }
    var smsCode by rememberSaveable { mutableStateOf("") }

    LaunchedEffect(state) {
        if (state is AuthState.Authenticated) onAuthSuccess()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            when {
                isAdminRegisterMode -> "Gemeinde registrieren"
                isLoginMode -> "Willkommen zurück"
                else -> "Konto erstellen"
            },
            style = MaterialTheme.typography.headlineMedium
        )
        if (!isLoginMode) {
            OutlinedTextField(fullName, { fullName = it }, Modifier.fillMaxWidth(), label = { Text("Vollständiger Name") })
            if (!isAdminRegisterMode) {
                OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Benutzername") })
            }
        }
        if (isAdminRegisterMode) {
            OutlinedTextField(churchName, { churchName = it }, Modifier.fillMaxWidth(), label = { Text("Name der Gemeinde") })
            OutlinedTextField(website, { website = it }, Modifier.fillMaxWidth(), label = { Text("Webseite") })
            OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("Adresse") })
            OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Telefon") })
        }
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-Mail") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Passwort") },
            singleLine = true, visualTransformation = PasswordVisualTransformation()
        )

        (state as? AuthState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
        notice?.let { Text(it) }
        if (state is AuthState.Loading) CircularProgressIndicator()

        Button(
            onClick = {
                when {
                    isAdminRegisterMode -> viewModel.registerAdmin(email, password, fullName, churchName, website, address, phone)
                    isLoginMode -> viewModel.signInWithEmailAndPassword(email, password)
                    else -> viewModel.createUserWithEmailAndPassword(email, password, fullName, username)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = state !is AuthState.Loading
        ) {
            Text(if (isLoginMode) "Anmelden" else "Registrieren")
        }
        if (isLoginMode) {
            TextButton(onClick = { viewModel.resetPassword(email) }) { Text("Passwort vergessen?") }
        }
        TextButton(onClick = { viewModel.toggleAuthMode() }) {
            Text(if (isLoginMode) "Noch kein Konto? Registrieren" else "Schon ein Konto? Anmelden")
        }
        TextButton(onClick = { viewModel.toggleAdminRegister(!isAdminRegisterMode) }) {
            Text(if (isAdminRegisterMode) "Als Mitglied registrieren" else "Neue Gemeinde registrieren")
        }

        OutlinedButton(
            onClick = {
                GoogleSignIn.requestIdToken(context, { viewModel.signInWithGoogle(it) }, { viewModel.handleError(it) })
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Mit Google anmelden") }

        OutlinedTextField(phoneNumber, { phoneNumber = it }, Modifier.fillMaxWidth(), label = { Text("Telefonnummer") }, singleLine = true)
        // A new send replaces the verification id: for another number, or a later sign-in.
        OutlinedButton(
            onClick = { viewModel.sendPhoneCode(context as Activity, phoneNumber) },
            modifier = Modifier.fillMaxWidth()
        ) { Text("SMS-Code senden") }
        if (verificationId != null) {
            OutlinedTextField(smsCode, { smsCode = it }, Modifier.fillMaxWidth(), label = { Text("SMS-Code") }, singleLine = true)
            OutlinedButton(onClick = { viewModel.verifyPhoneCode(smsCode) }, modifier = Modifier.fillMaxWidth()) {
                Text("Code bestätigen")
            }
        }
    }
}
