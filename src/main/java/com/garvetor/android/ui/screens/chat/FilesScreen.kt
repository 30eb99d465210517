package com.garvetor.android.ui.screens.chat

import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvetor.android.data.model.SharedFileItem
import com.garvetor.android.data.service.FileNameThenComparator
import com.garvetor.android.data.service.FolderFirstComparator
import com.garvetor.android.ui.components.media.PdfDocumentViewer
import com.garvetor.android.ui.utils.launchDownloadAndOpen

// The group's shared files ("Dateien"), one folder at a time.
@Composable
fun FilesScreen(
    groupId: String,
    onBackClick: () -> Unit,
    viewModel: ChatViewModel = viewModel()
) {
    val context = LocalContext.current
    val files by viewModel.files.collectAsState()
    val error by viewModel.error.collectAsState()
    val copied by ChatViewModel.copiedFile.collectAsState()
    // The opened folders, outermost first; empty at the group's top level.
    var folders by remember { mutableStateOf(listOf<SharedFileItem>()) }
    val folderId = folders.lastOrNull()?.id
    var creatingFolder by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<SharedFileItem?>(null) }
    var moving by remember { mutableStateOf<SharedFileItem?>(null) }
    var pdf by remember { mutableStateOf<SharedFileItem?>(null) }

    LaunchedEffect(groupId, folderId) { viewModel.openFolder(groupId, folderId) }
    BackHandler(enabled = folders.isNotEmpty()) { folders = folders.dropLast(1) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A plain file Uri has no name or size to ask for; its last segment names it.
            val picked = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) to cursor.getLong(1) else null }
            viewModel.uploadFile(groupId, folderId, uri, picked?.first ?: uri.lastPathSegment ?: "Datei", context.contentResolver.getType(uri), picked?.second)
        }
    }

    fun open(item: SharedFileItem) {
        val url = item.downloadUrl ?: return
        viewModel.openFile(groupId) {
            if (item.mimeType == "application/pdf") pdf = item else launchDownloadAndOpen(context.applicationContext, url) {}
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(folders.lastOrNull()?.name ?: "Dateien") },
                navigationIcon = {
                    IconButton(onClick = { if (folders.isEmpty()) onBackClick() else folders = folders.dropLast(1) }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    if (copied != null) IconButton(onClick = { viewModel.pasteFile(groupId, folderId) }) { Icon(Icons.Default.ContentPaste, contentDescription = "Einfügen") }
                    IconButton(onClick = { creatingFolder = true }) { Icon(Icons.Default.CreateNewFolder, contentDescription = "Neuer Ordner") }
                    IconButton(onClick = { picker.launch("*/*") }) { Icon(Icons.Default.UploadFile, contentDescription = "Datei hinzufügen") }
                }
            )
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) } }
            items(files.sortedWith(FileNameThenComparator(FolderFirstComparator())), key = { it.id.orEmpty() }) { item ->
                var menu by remember { mutableStateOf(false) }
                ListItem(
                    headlineContent = { Text(item.name) },
                    leadingContent = { Icon(if (item.isFolder) Icons.Default.Folder else Icons.Default.InsertDriveFile, contentDescription = null) },
                    trailingContent = {
                        Box {
                            IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Aktionen") }
                            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                DropdownMenuItem(text = { Text("Umbenennen") }, onClick = { menu = false; renaming = item })
                                DropdownMenuItem(text = { Text("Verschieben") }, onClick = { menu = false; moving = item })
                                if (item.isFile) DropdownMenuItem(text = { Text("Kopieren") }, onClick = { menu = false; viewModel.copyFile(groupId, item) })
                                DropdownMenuItem(text = { Text("Löschen") }, onClick = { menu = false; viewModel.deleteFile(groupId, item) })
                            }
                        }
                    },
                    modifier = Modifier.clickable { if (item.isFolder) folders = folders + item else open(item) }
                )
            }
        }
    }

    if (creatingFolder) {
        NameDialog("Neuer Ordner", "", "Anlegen", { creatingFolder = false }) {
            viewModel.createFolder(groupId, it, folderId)
            creatingFolder = false
        }
    }
    renaming?.let { item ->
        NameDialog("Umbenennen", item.name, "Speichern", { renaming = null }) {
            viewModel.renameFile(groupId, item, it)
            renaming = null
        }
    }
    // Into a folder beside the item, or one level up.
    moving?.let { item ->
        AlertDialog(
            onDismissRequest = { moving = null },
            title = { Text("Verschieben nach") },
            text = {
                Column {
                    if (folders.isNotEmpty()) TextButton(onClick = { viewModel.moveFile(groupId, item, folders.dropLast(1).lastOrNull()?.id); moving = null }) {
                        Text(folders.dropLast(1).lastOrNull()?.name ?: "Dateien")
                    }
                    files.filter { it.isFolder && it.id != item.id }.forEach { folder ->
                        TextButton(onClick = { viewModel.moveFile(groupId, item, folder.id); moving = null }) { Text(folder.name) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { moving = null }) { Text("Abbrechen") } }
        )
    }
    pdf?.let { PdfDocumentViewer(it.downloadUrl.orEmpty(), it.name) { pdf = null } }
}

@Composable
private fun NameDialog(title: String, initial: String, confirm: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } }
    )
}
