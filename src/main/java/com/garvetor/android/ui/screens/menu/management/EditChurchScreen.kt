/*
 * Builds the screen for managing one church, plus the composables it is laid out from.
 * EditChurchScreen asks MenuViewModel to fetch the church by id and copies each loaded church into
 * local state through a LaunchedEffect. Save sends a map of that state back through updateChurch.
 * A separate CalendarViewModel supplies the flag that decides whether the calendar import section
 * is shown and whether Save adds an icsUrls entry. EditSection, ManagementField and
 * MemberManagementRow lay out the form and the member list. MemberRightsDialog collects a member's
 * rights as a key-to-boolean map plus an optional end time and hands both back to the screen.
 */
package com.garvetor.android.ui.screens.menu.management

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddBusiness
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.google.firebase.Timestamp
import com.garvetor.android.data.model.UserProfile
import com.garvetor.android.data.model.hasPermission
import com.garvetor.android.ui.components.DateTimeButton
import com.garvetor.android.ui.screens.calendar.CalendarViewModel
import com.garvetor.android.ui.screens.feed.ChurchFeedExtras
import com.garvetor.android.ui.screens.menu.MenuViewModel
import com.garvetor.android.ui.theme.Primary
import java.util.Date

/**
 * Edits one church's data, logo, calendar import, default event locations and member roles and
 * rights. Text fields are local state filled from the loaded church, and nothing is written until
 * Save is pressed. The logo, role and rights changes are the exception: they are sent as soon as
 * they are made.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditChurchScreen(
    churchId: String,
    onBackClick: () -> Unit,
    viewModel: MenuViewModel = viewModel()
) {
    // Each emission of these MenuViewModel flows recomposes the screen; error is shown at the top
    // of the form, while calendar errors come from a different view model and appear inside the
    // import section.
    val currentChurch by viewModel.currentChurch.collectAsState()
    val members by viewModel.members.collectAsState()
    val error by viewModel.error.collectAsState()
    
    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { viewModel.uploadChurchLogo(churchId, it) }
    }

    // All fields start empty, so until the church has loaded the Save button stays disabled,
    // because it needs a non-blank churchName.
    var churchName by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var website by remember { mutableStateOf("") }
    var phoneNumber by remember { mutableStateOf("") }
    // Locations are only added and removed in this local list; they reach the view model solely as
    // the eventLocations entry of the Save map.
    var eventLocations by remember { mutableStateOf<List<String>>(emptyList()) }
    // Holds one ICS URL per line; the stored list is joined with newlines when loaded and split by
    // lines again for Save and for the sync button.
    var calendarUrls by remember { mutableStateOf("") }
    // Obtained with its own viewModel() call, so it is a different instance from MenuViewModel;
    // its canEditChurchDetails flag gates the import section and the icsUrls key on Save.
    val calendarViewModel: CalendarViewModel = viewModel()
    val calendarError by calendarViewModel.error.collectAsState()
    val canEditChurchDetails by calendarViewModel.canEditChurchDetails.collectAsState()
    var newLocation by remember { mutableStateOf("") }
    // Set true when Save is pressed and reset by both the success and the failure callback of
    // updateChurch; while true, the Save button is disabled and shows a spinner.
    var isLoading by remember { mutableStateOf(false) }
    // A non-null member here makes the rights dialog appear below the Scaffold; clearing it closes
    // the dialog.
    var editingRights by remember { mutableStateOf<UserProfile?>(null) }

    // Runs again for each new value of currentChurch, and every run overwrites all local fields,
    // so unsaved text edits are replaced whenever the view model emits a different church.
    LaunchedEffect(currentChurch) {
        currentChurch?.let { church ->
            churchName = church.name
            city = church.city ?: ""
            address = church.address ?: ""
            website = church.website ?: ""
            // The phone value wins over phoneNumber: with phone "123" and phoneNumber "456" the
            // field shows "123", and Save always writes it back under the phoneNumber key.
            phoneNumber = church.phone ?: church.phoneNumber ?: ""
            eventLocations = church.eventLocations
            // A stored list of ["a.ics", "b.ics"] becomes "a.ics\nb.ics" in the text field.
            calendarUrls = church.icsUrls.joinToString("\n")
        }
    }

    // Keyed on churchId, so the fetch runs once when the screen enters composition and again only
    // if the id changes.
    LaunchedEffect(churchId) {
        viewModel.fetchChurch(churchId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Gemeinde verwalten") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            isLoading = true
                            val data = mapOf(
                                "name" to churchName,
                                "city" to city,
                                "address" to address,
                                "website" to website,
                                "phoneNumber" to phoneNumber,
                                "eventLocations" to eventLocations
                            ) + if (canEditChurchDetails) {
                                // Only users with canEditChurchDetails add an icsUrls entry; for
                                // others the key is left out of the map. Lines are trimmed and
                                // blank ones dropped, so "  a.ics \n\n b.ics" is sent as ["a.ics",
                                // "b.ics"].
                                mapOf("icsUrls" to calendarUrls.lines().map { it.trim() }.filter { it.isNotEmpty() })
                            } else {
                                emptyMap()
                            }
                            viewModel.updateChurch(
                                churchId,
                                data,
                                { isLoading = false; onBackClick() },
                                { isLoading = false }
                            )
                        },
                        enabled = !isLoading && churchName.isNotBlank()
                    ) {
                        // The spinner replaces the label while saving; since the button is also
                        // disabled then, a second Save cannot start until a callback resets
                        // isLoading.
                        if (isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Speichern", color = Primary, fontWeight = FontWeight.Bold)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // error is a delegated property, so Kotlin cannot smart-cast it after the null check,
            // which is why !! is used here.
            if (error != null) {
                Text(error!!, color = MaterialTheme.colorScheme.error)
            }

            // Logo Section
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Tapping the circle opens the same image picker as the "Logo ändern" button.
                Box(
                    modifier = Modifier
                        .size(100.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable { imagePicker.launch("image/*") },
                    contentAlignment = Alignment.Center
                ) {
                    // logoUrl is preferred over imageUrl; a blank URL is treated like a missing
                    // one and shows the placeholder icon.
                    val logoUrl = currentChurch?.logoUrl ?: currentChurch?.imageUrl
                    if (!logoUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = logoUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize()
                        )
                    } else {
                        Icon(
                            Icons.Filled.AddBusiness,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                TextButton(onClick = { imagePicker.launch("image/*") }) {
                    Text("Logo ändern")
                }
            }

            // Stammdaten
            EditSection(title = "Stammdaten") {
                // Each field writes only to local state; nothing is sent until Save.
                ManagementField(label = "Name der Gemeinde", value = churchName, onValueChange = { churchName = it })
                ManagementField(label = "Stadt", value = city, onValueChange = { city = it })
                ManagementField(label = "Adresse", value = address, onValueChange = { address = it })
                ManagementField(label = "Website", value = website, onValueChange = { website = it })
                ManagementField(label = "Telefonnummer", value = phoneNumber, onValueChange = { phoneNumber = it })
            }

            // Kalenderimport nur für Benutzer mit Bearbeitungsrechten
            if (canEditChurchDetails) {
                // Shown only when canEditChurchDetails is true, which is the same flag that
                // decides whether Save sends icsUrls.
                EditSection(title = "Kalender importieren") {
                OutlinedTextField(
                    value = calendarUrls,
                    onValueChange = { calendarUrls = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("ICS-URLs") }
                )
                // Errors from calendar syncing appear here rather than at the top of the form.
                calendarError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Syncs from the text as currently typed, even if it has not been saved. Each
                // trimmed, non-empty line starts its own syncEventsFromIcs call, so two URLs mean
                // two calls. A text made only of whitespace counts as blank and disables the
                // button.
                TextButton(
                    onClick = {
                        calendarUrls.lines()
                            .map { it.trim() }
                            .filter { it.isNotEmpty() }
                            .forEach { calendarViewModel.syncEventsFromIcs(it, churchId) }
                    },
                    enabled = calendarUrls.isNotBlank()
                ) {
                    Text("Kalender jetzt synchronisieren")
                }
                }
            }

            // Receives only the church id, with manage set to true; none of this screen's local
            // state is passed to it.
            ChurchFeedExtras(churchId = churchId, manage = true)

            // Standard-Orte
            EditSection(title = "Standard-Orte für Events") {
                // The hint is shown only while the local list is empty, including right after the
                // last location is removed.
                if (eventLocations.isEmpty()) {
                    Text(
                        "Noch keine Orte definiert. Füge Orte wie „Gemeindehaus“, „Jugendzentrum“ etc. hinzu.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    eventLocations.forEach { location ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(location, style = MaterialTheme.typography.bodyLarge)
                            // List minus element drops only the first equal entry, so if the
                            // loaded list held the same name twice, one click removes just one of
                            // them.
                            IconButton(onClick = { eventLocations = eventLocations - location }) {
                                Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(16.dp))
                            }
                        }
                    }
                }

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = newLocation,
                        onValueChange = { newLocation = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Neuer Ort") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    IconButton(onClick = {
                        if (newLocation.isNotBlank() && !eventLocations.contains(newLocation.trim())) {
                            eventLocations = eventLocations + newLocation.trim()
                            newLocation = ""
                        }
                    }) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                    }
                }
            }

            // Mitglieder
            EditSection(title = "Mitglieder & Rechte verwalten") {
                // The members list comes straight from the view model; this screen never filters
                // or sorts it.
                if (members.isEmpty()) {
                    Text(
                        "Keine Mitglieder in dieser Gemeinde gefunden.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // A member without an id is passed on as an empty string, both here and in the
                    // rights dialog's save.
                    members.forEach { member ->
                        MemberManagementRow(
                            member = member,
                            onRoleChange = { newRole ->
                                viewModel.updateMemberRole(member.id ?: "", newRole)
                            },
                            onRightsClick = { editingRights = member }
                        )
                    }
                }
            }
            
            // Leaves extra room below the member list at the end of the scroll.
            Spacer(Modifier.height(32.dp))
        }
    }

    // Saving closes the dialog at once; a failure shows with the screen's other errors.
    editingRights?.let { member ->
        MemberRightsDialog(member, onDismiss = { editingRights = null }) { permissions, validUntil ->
            viewModel.updateMemberPermissions(member.id ?: "", permissions, validUntil) {}
            editingRights = null
        }
    }
}

/** The rights that UserProfile.hasPermission answers for, with their labels. */
private val memberRights = listOf(
    "canPostNews" to "Beiträge veröffentlichen",
    "canEditCalendar" to "Kalender bearbeiten",
    "canReserveRooms" to "Räume reservieren",
    "canCreateChannels" to "Kanäle erstellen",
    "canEditChurchDetails" to "Gemeindedaten bearbeiten",
    "canManageMembers" to "Mitglieder verwalten"
)

/**
 * One switch per right, each starting as hasPermission answers for the member now, and an
 * optional end after which the member has none of them.
 */
@Composable
fun MemberRightsDialog(member: UserProfile, onDismiss: () -> Unit, onSave: (Map<String, Boolean>, Timestamp?) -> Unit) {
    // The map is built from memberRights, so it always holds all six keys; getValue below
    // therefore always finds its key. Each value starts as hasPermission reports it for the member
    // now.
    var permissions by remember { mutableStateOf(memberRights.associate { (key, _) -> key to member.hasPermission(key) }) }
    // Starts from the stored end time; null means the rights have no end.
    var validUntil by remember { mutableStateOf(member.permissionsValidUntil) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rechte von ${member.fullName}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each toggle stores a new map with one key replaced rather than mutating the old
                // one, which is what lets the state change trigger recomposition.
                memberRights.forEach { (key, label) ->
                    RightSwitch(label, permissions.getValue(key)) { permissions = permissions + (key to it) }
                }
                // A new end starts 30 days ahead: 30 * 24 * 60 * 60 * 1000 ms.
                RightSwitch("Befristet", validUntil != null) {
                    // Switching this on always starts a fresh 30-day end and discards any
                    // previously picked date, and switching it off clears the end. The L suffix
                    // keeps the arithmetic in Long, because the product, 2,592,000,000, is larger
                    // than Int.MAX_VALUE, 2,147,483,647.
                    validUntil = if (it) Timestamp(Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000)) else null
                }
                // The date picker button appears only while an end is set, and a picked value
                // replaces it.
                validUntil?.let { DateTimeButton("Gültig bis", it) { picked -> validUntil = picked } }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(permissions, validUntil) }) { Text("Speichern") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } }
    )
}

/**
 * A labelled switch whose whole row is the click target.
 */
@Composable
private fun RightSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable on the row handles taps and the toggle semantics for accessibility, passing the
    // inverted value to onCheckedChange.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onCheckedChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        // A null onCheckedChange makes the Switch display-only, so a tap on it goes through the
        // row's toggleable once instead of being handled twice.
        Switch(checked, onCheckedChange = null)
    }
}

/**
 * Gives a form block an upper-cased heading, with 12dp between the heading and the content and 8dp
 * between the content's items.
 */
@Composable
fun EditSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Upper-cased for display only; "Stammdaten" is shown as "STAMMDATEN".
        Text(
            title.uppercase(), 
            style = MaterialTheme.typography.labelMedium, 
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/**
 * Shows a member's name and username, plus either a founder badge or a button that switches the
 * role.
 */
@Composable
fun MemberManagementRow(member: UserProfile, onRoleChange: (String) -> Unit, onRightsClick: () -> Unit) {
    // Roles are compared in lower case, so "Founder", "FOUNDER" and "Gründer" all count as
    // founder.
    val isFounder = member.role.lowercase() == "founder" || member.role.lowercase() == "gründer"
    val isAdmin = member.role.lowercase() == "admin"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Tapping a name other than the founder's opens that member's single rights.
        Column(Modifier.clickable(enabled = !isFounder, onClick = onRightsClick)) {
            Text(member.fullName, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
            Text("@${member.username}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        
        // Founders get a badge and no button, and their name is not clickable, so their role and
        // rights cannot be changed from this row.
        if (isFounder) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Primary.copy(alpha = 0.15f)
            ) {
                Text(
                    "Gründer", 
                    style = MaterialTheme.typography.labelSmall, 
                    color = Primary,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    fontWeight = FontWeight.Bold
                )
            }
        } else {
            // Sends "member" for an admin and "admin" for anyone else. A role such as "moderator"
            // is treated as non-admin and becomes "admin". The button is filled for admins and
            // outlined otherwise.
            Button(
                onClick = { onRoleChange(if (isAdmin) "member" else "admin") },
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isAdmin) Primary else Color.Transparent,
                    contentColor = if (isAdmin) Color.White else Primary
                ),
                shape = RoundedCornerShape(8.dp),
                border = if (!isAdmin) BorderStroke(1.dp, Primary) else null,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                modifier = Modifier.height(32.dp)
            ) {
                // The icon and the label both switch on isAdmin, with the same condition that
                // decides the role sent on click.
                Icon(
                    if (isAdmin) Icons.Filled.Settings else Icons.Filled.Shield,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp)
                )
                Spacer(Modifier.width(4.dp))
                Text(if (isAdmin) "Rechte ändern" else "Ernennen", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * A bold label above a single-line, full-width text field; singleLine keeps Enter from inserting a
 * line break.
 */
@Composable
fun ManagementField(label: String, value: String, onValueChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
    }
}
