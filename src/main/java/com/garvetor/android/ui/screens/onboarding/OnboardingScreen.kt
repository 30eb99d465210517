/*
 * Runs a seven-step onboarding wizard whose position is one saved integer; every step change
 * recomposes this single function into a different body. Step 1 hands the whole screen to
 * AuthScreen, and its callback moves on to step 2. Profile, church list, upload and loading state
 * come from MenuViewModel flows collected as Compose state, and the effects reload them as the
 * step changes. Step 2 moves on only after updateProfile reports success, and step 6 hands control
 * back through onComplete. Both the system back gesture and the Zurück button go back one step.
 */
package com.garvetor.android.ui.screens.onboarding

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvetor.android.data.model.Church
import com.garvetor.android.data.model.UserProfile
import com.garvetor.android.ui.screens.auth.AuthScreen
import com.garvetor.android.ui.screens.auth.AuthViewModel
import com.garvetor.android.ui.screens.menu.MenuViewModel
import com.garvetor.android.ui.theme.appEntrance

@Composable
fun OnboardingScreen(
    authViewModel: AuthViewModel,
    onComplete: () -> Unit,
) {
    // Current step, 0 to 6, indexing titles. It is saveable, so the position survives recreation,
    // while the transient save flags isSavingProfile and profileSaveError reset.
    val step = rememberSaveable { mutableIntStateOf(0) }
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so every
    // recomposition reads the same flows rather than creating a new MenuViewModel.
    val menuViewModel: MenuViewModel = viewModel()
    val profile by menuViewModel.userProfile.collectAsState()
    val churches by menuViewModel.churches.collectAsState()
    val isUploadingPhoto by menuViewModel.isUploadingPhoto.collectAsState()
    val isLoading by menuViewModel.isLoading.collectAsState()
    val error by menuViewModel.error.collectAsState()
    // The text inputs are saveable so typed values survive recreation, but the profile effect
    // below overwrites the name fields whenever a new profile id arrives.
    val fullName = rememberSaveable { mutableStateOf("") }
    val username = rememberSaveable { mutableStateOf("") }
    val churchQuery = rememberSaveable { mutableStateOf("") }
    // These use plain remember, so they start again as false and null after recreation.
    val isSavingProfile = remember { mutableStateOf(false) }
    val profileSaveError = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    // GetContent delivers a null uri when the picker is dismissed, so the upload starts only when
    // an image was actually chosen.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            menuViewModel.uploadAvatar(uri, context)
        }
    }

    // Keyed on the step, so this reruns on every step change in either direction. Going from 3 to
    // 4 loads both the profile and the churches, and going back from 5 to 4 loads them again.
    LaunchedEffect(step.intValue) {
        if (step.intValue >= 2) {
            menuViewModel.loadUserProfile()
        }
        if (step.intValue == 4) {
            menuViewModel.loadChurches()
        }
    }

    // Keyed on the profile id rather than the whole profile, so later emissions with the same id
    // leave what the user typed untouched.
    LaunchedEffect(profile?.id) {
        profile?.let {
            fullName.value = it.fullName
            username.value = it.username
        }
    }

    // Enabled only above step 0, so back at step 0 falls through to the next handler. Back from
    // step 2 returns to the AuthScreen at step 1.
    BackHandler(enabled = step.intValue > 0) {
        step.intValue -= 1
    }

    // The early return skips the shared layout entirely, so titles[1] is never shown.
    if (step.intValue == 1) {
        AuthScreen(
            {
                step.intValue = 2
            },
            authViewModel,
        )
        return
    }

    // Seven entries, indices 0 to 6. They must stay in line with the step range, because
    // titles[step] would throw for any other index.
    val titles = listOf(
        "Willkommen bei GarveTor",
        "Anmeldemethode",
        "Erstelle dein Profil",
        "Profilbild hinzufügen",
        "Tritt deiner Gemeinde bei",
        "Entdecke die Funktionen",
        "Du bist startklar!",
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        // The fraction is (step + 1) / 7, so step 0 shows about 0.14 and step 6 shows exactly 1.0.
        LinearProgressIndicator(
            progress = { (step.intValue + 1) / 7f },
            modifier = Modifier.fillMaxWidth(),
        )

        Text(titles[step.intValue], style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)

        // weight(1f) gives this box the height left over, which keeps the error text and buttons
        // at the bottom.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .appEntrance(step.intValue),
            contentAlignment = Alignment.TopStart,
        ) {
            when (step.intValue) {
            0 -> Text(
                "Verbinde dich mit deiner Gemeinde und bleib informiert über alles Wichtige.",
                style = MaterialTheme.typography.bodyLarge,
            )

            2 -> {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                    OutlinedTextField(
                        value = fullName.value,
                        onValueChange = { fullName.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Vollständiger Name") },
                    )
                    OutlinedTextField(
                        value = username.value,
                        onValueChange = { username.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Benutzername") },
                    )
                    // Set only by the failure callback of updateProfile, and shown only while step
                    // 2 is displayed.
                    profileSaveError.value?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                }
            }

            3 -> {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                    Text("Füge ein Foto von dir hinzu, damit andere dich erkennen.")
                    Button(
                        onClick = { imagePicker.launch("image/*") },
                        enabled = !isUploadingPhoto,
                    ) {
                        // The label switches once the collected profile carries an avatarUrl.
                        Text(if (profile?.avatarUrl == null) "Foto auswählen" else "Foto ändern")
                    }
                    if (isUploadingPhoto) {
                        CircularProgressIndicator()
                    }
                }
            }

            // Only the church id is passed on; whether the joined state appears depends on the
            // profile flow later carrying a churchId.
            4 -> ChurchSearchStep(profile, churches, isLoading, churchQuery) { menuViewModel.joinChurch(it) }

            5 -> Text(
                "Feed: Beiträge und Neuigkeiten\n\nKalender: Termine und Räume\n\nChat: persönliche Gespräche\n\nGruppen: Teams, Kanäle, Dateien und Aufgaben\n\nMenü: Profil und Gemeinde",
                style = MaterialTheme.typography.bodyLarge,
            )

            6 -> Text("Viel Spaß mit deiner Gemeinde-App!", style = MaterialTheme.typography.bodyLarge)
            }
        }

        // Shown under every step whenever MenuViewModel exposes an error.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Only step 2 checks its input, so names such as "  " keep the button disabled. Step 4 is
        // always allowed, which lets the user skip joining. A save or upload in progress disables
        // the button on any step.
        val canNext = when (step.intValue) {
            2 -> fullName.value.isNotBlank() && username.value.isNotBlank()
            4 -> true
            else -> true
        } && !isSavingProfile.value && !isUploadingPhoto

        Button(
            onClick = {
                when (step.intValue) {
                    // The step does not change here. isSavingProfile disables the button until a
                    // callback runs, so a second tap cannot send a second update. Success moves to
                    // step 3, while failure stays on step 2 with the message.
                    2 -> {
                        isSavingProfile.value = true
                        menuViewModel.updateProfile(
                            fullName.value,
                            username.value,
                            {
                                isSavingProfile.value = false
                                step.intValue += 1
                            },
                            { msg ->
                                isSavingProfile.value = false
                                profileSaveError.value = msg
                            },
                        )
                    }

                    // The last step calls onComplete and leaves the step at 6.
                    6 -> onComplete()
                    else -> step.intValue += 1
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canNext,
        ) {
            Text(
                when (step.intValue) {
                    6 -> "Los geht’s"
                    // With no church joined, the label offers to choose later, but the click still
                    // just moves on to step 5.
                    4 -> if (profile?.churchId.isNullOrBlank()) "Später auswählen" else "Weiter"
                    else -> "Weiter"
                },
            )
        }

        // Hidden on steps 0 and 1, so this button never leads back to the welcome step. From step
        // 2 it returns to the AuthScreen.
        if (step.intValue > 1) {
            TextButton(
                onClick = { step.intValue -= 1 },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text("Zurück")
            }
        }
    }
}

/** The church step: search the churches and join one, or the confirmation once the profile has a church. */
@Composable
fun ChurchSearchStep(profile: UserProfile?, churches: List<Church>, isLoading: Boolean, churchQuery: MutableState<String>, onJoin: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // A null profile counts as having no church, so the search is shown while the profile is
        // still loading.
        val hasChurch = !profile?.churchId.isNullOrBlank()
        if (hasChurch) {
            Text("Du bist mit deiner Gemeinde verbunden.")
        } else {
            OutlinedTextField(
                value = churchQuery.value,
                onValueChange = { churchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Gemeinde suchen") },
            )
            if (isLoading) {
                CircularProgressIndicator()
            }
            LazyColumn {
                // Filtering runs inside the LazyColumn content lambda on each recomposition. It
                // matches the query case-insensitively against the name or the address, so "berg"
                // matches a church named "Bergkirche". A missing address is searched as empty
                // text, so such churches can match only by name.
                val filtered = churches.filter {
                    val q = churchQuery.value
                    it.name.contains(q, ignoreCase = true) || (it.address ?: "").contains(q, ignoreCase = true)
                }
                items(filtered) { church ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(church.name, fontWeight = FontWeight.SemiBold)
                            church.address?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                        // Joining is disabled while isLoading is true, the same flag that shows
                        // the spinner above.
                        Button(
                            onClick = { onJoin(church.id) },
                            enabled = !isLoading,
                        ) {
                            Text("Beitreten")
                        }
                    }
                    // One divider follows each row, including the last.
                    HorizontalDivider()
                }
            }
        }
    }
}
