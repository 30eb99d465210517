package com.garvetor.android.ui.screens.groups

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.garvetor.android.data.model.Channel
import com.garvetor.android.data.service.ChatDatabaseService
import com.garvetor.android.ui.screens.feed.FeedViewModel
import kotlinx.coroutines.launch

@Composable
fun ChannelDiscoveryScreen(
    onBackClick: () -> Unit,
    feedViewModel: FeedViewModel = viewModel()
) {
    val uid = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
    val channels by feedViewModel.channels.collectAsState()
    // Kanäle der Gemeinde, denen der Benutzer noch nicht angehört
    val openChannels = remember(channels, uid) { channels.values.filter { uid !in it.memberIds }.sortedBy { it.name } }
    val dbService = remember { ChatDatabaseService.getInstance() }
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    // Offene Beitrittsanfragen, über die der Benutzer entscheiden darf
    var requests by remember { mutableStateOf<List<DocumentSnapshot>>(emptyList()) }
    DisposableEffect(uid) {
        val registration = FirebaseFirestore.getInstance().collection("channelJoinRequests")
            .whereArrayContains("approverIds", uid)
            .whereEqualTo("status", "pending")
            .addSnapshotListener { snapshot, _ -> requests = snapshot?.documents.orEmpty() }
        onDispose { registration.remove() }
    }

    fun report(result: Result<Unit>, done: String) {
        message = result.fold({ done }, { it.message })
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Kanäle entdecken") },
                navigationIcon = { IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Above the list, so the answer shows wherever the list stands.
            message?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.primary) }
            LazyColumn(modifier = Modifier.weight(1f)) {
                if (requests.isNotEmpty()) {
                    item { Text("ANFRAGEN", Modifier.padding(16.dp), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold) }
                    items(requests, key = { it.id }) { request ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("${request.getString("userName")} → ${request.getString("channelName")}", Modifier.weight(1f))
                            TextButton(onClick = { scope.launch { report(dbService.reviewChannelRequest(request.id, uid, true), "Anfrage angenommen") } }) { Text("Annehmen") }
                            TextButton(onClick = { scope.launch { report(dbService.reviewChannelRequest(request.id, uid, false), "Anfrage abgelehnt") } }) { Text("Ablehnen") }
                        }
                    }
                }
                item { Text("KANÄLE", Modifier.padding(16.dp), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold) }
                items(openChannels, key = { it.id }) { channel ->
                    ChannelItemRow(channel) { }
                    ChannelJoinRow(channel) { code ->
                        scope.launch {
                            if (channel.joinMode == "request") report(dbService.requestChannelJoin(channel, uid), "Anfrage gesendet")
                            else report(dbService.joinChannel(channel.id, uid, code), "Du bist ${channel.name} beigetreten.")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ChannelJoinRow(channel: Channel, onJoin: (String) -> Unit) {
    var code by remember { mutableStateOf("") }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        if (channel.joinMode == "invite") {
            OutlinedTextField(code, { code = it }, Modifier.weight(1f), label = { Text("Einladungscode") }, singleLine = true)
        }
        TextButton(onClick = { onJoin(code.trim()) }) {
            Text(if (channel.joinMode == "request") "Beitritt anfragen" else "Beitreten")
        }
    }
}
