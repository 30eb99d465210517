/*
 * Lets the user edit the profile's name and username, change the picture and leave the church, all
 * through MenuViewModel. The name and username fields are local state, seeded from the userProfile
 * flow once per profile id, and are sent to updateProfile only when Speichern is pressed. A picked
 * image goes straight from the GetContent launcher to uploadAvatar. isUploadingPhoto disables both
 * buttons and shows a spinner, and isLoading only gates the leave button.
 */
package com.garvetor.android.ui.screens.menu

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvetor.android.ui.components.AppAvatar

/**
 * Name, username and picture as in the onboarding's profile and photo steps, plus leaving the
 * church. Saving goes back to the menu; the picture is uploaded as soon as it is picked.
 */
@Composable
fun ProfileScreen(
    onBackClick: () -> Unit,
    viewModel: MenuViewModel = viewModel()
) {
    val profile by viewModel.userProfile.collectAsState()
    val isUploadingPhoto by viewModel.isUploadingPhoto.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    // rememberSaveable keeps typed text across activity recreation. The saving flag and save error
    // below use plain remember, so after recreation they start again at false and null.
    val fullName = rememberSaveable { mutableStateOf("") }
    val username = rememberSaveable { mutableStateOf("") }
    val isSavingProfile = remember { mutableStateOf(false) }
    val profileSaveError = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    // GetContent hands back null when the picker is cancelled, and that case uploads nothing. The
    // context goes along with the uri to uploadAvatar.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            viewModel.uploadAvatar(uri, context)
        }
    }

    // Keyed on the profile id, so later snapshots (e.g. after an avatar upload) keep what was typed.
    LaunchedEffect(profile?.id) {
        profile?.let {
            fullName.value = it.fullName
            username.value = it.username
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Mein Profil", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // avatarUrl wins over profileImageUrl when both are set. The typed name is passed, not the
        // stored one, so the avatar follows edits before they are saved.
        AppAvatar(profile?.avatarUrl ?: profile?.profileImageUrl, fullName.value, false)
        Button(onClick = { imagePicker.launch("image/*") }, enabled = !isUploadingPhoto) {
            // The label depends only on avatarUrl. A profile with only profileImageUrl still shows
            // "Foto auswählen".
            Text(if (profile?.avatarUrl == null) "Foto auswählen" else "Foto ändern")
        }
        if (isUploadingPhoto) {
            CircularProgressIndicator()
        }
        OutlinedTextField(
            value = fullName.value,
            onValueChange = { fullName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Vollständiger Name") }
        )
        OutlinedTextField(
            value = username.value,
            onValueChange = { username.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Benutzername") }
        )
        (profileSaveError.value ?: error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The local save error is shown in place of the view model's error. The saving flag is set
        // before the call and cleared in both callbacks, and only success navigates back. Saving
        // needs both fields non-blank, no save in flight and no upload running.
        Button(
            onClick = {
                isSavingProfile.value = true
                viewModel.updateProfile(
                    fullName.value,
                    username.value,
                    { isSavingProfile.value = false; onBackClick() },
                    { msg -> isSavingProfile.value = false; profileSaveError.value = msg }
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = fullName.value.isNotBlank() && username.value.isNotBlank() && !isSavingProfile.value && !isUploadingPhoto
        ) {
            Text("Speichern")
        }
        // When profile is null, isNullOrBlank is true, so the leave button stays hidden until a
        // profile with a churchId has loaded.
        if (!profile?.churchId.isNullOrBlank()) {
            TextButton(onClick = { viewModel.leaveChurch() }, enabled = !isLoading) {
                Text("Gemeinde verlassen", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
