package com.garvetor.android.ui.screens.chat

internal fun ChatViewModel.listenToFiles(generation: Int, groupId: String, parentId: String?) {
    // Skip listeners that belong to an outdated generation
    if (generation != filesGeneration) return
    // Re-checks the generation so late snapshots from a replaced listener are ignored.
    filesListener = dbService.listenToFiles(groupId, parentId) { docs ->
        if (generation == filesGeneration) _files.value = docs
    }
}
