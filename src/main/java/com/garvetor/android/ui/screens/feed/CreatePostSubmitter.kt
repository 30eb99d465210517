/*
 * Uploads the chosen media and optional document through the view model, then hands the resulting
 * URLs and the current compose state values to createPost. The MutableState holders are shared
 * with the UI. isUploading and errorMessage are set at the start and reset by createPost's success
 * or error callback, or by the catch block if an upload throws. Media files upload one after
 * another in selection order, so the first uploaded URL also serves as the single image URL.
 */
package com.garvetor.android.ui.screens.feed

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.garvetor.android.data.model.Channel
import com.garvetor.android.data.model.FeedPoll

internal class CreatePostSubmitter(
    private val viewModel: FeedViewModel,
    private val context: Context,
    private val subject: MutableState<String>,
    private val content: MutableState<String>,
    private val selectedMediaUris: MutableState<List<Uri>>,
    private val selectedDocumentUri: MutableState<Uri?>,
    private val selectedDocumentName: MutableState<String?>,
    private val selectedChannel: MutableState<Channel?>,
    private val createdPoll: MutableState<FeedPoll?>,
    private val isUploading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val onPostCreated: () -> Unit
) {
    /**
     * Must run in a coroutine. isUploading stays true until one of the callbacks or the catch
     * block clears it.
     */
    suspend fun submit() {
        isUploading.value = true
        errorMessage.value = null

        try {
            val uploadedMediaUrls = mutableListOf<String>()
            selectedMediaUris.value.forEach { uri ->
                val mimeType = context.contentResolver.getType(uri)
                val url = viewModel.uploadFile(uri, "post_images", mimeType)
                uploadedMediaUrls.add(url)
            }

            // This is null when no media was selected. With three images, the first URL goes here
            // and all three go in the media list.
            val imageUrl = uploadedMediaUrls.firstOrNull()

            var documentUrl: String? = null
            selectedDocumentUri.value?.let { uri ->
                val mimeType = context.contentResolver.getType(uri)
                documentUrl = viewModel.uploadFile(uri, "post_documents", mimeType)
            }

            viewModel.createPost(
                subject.value,
                content.value,
                imageUrl,
                documentUrl,
                selectedDocumentName.value,
                uploadedMediaUrls,
                documentUrl?.let { listOf(it) } ?: emptyList(),
                documentUrl?.let {
                    // The document is also sent as a one-element list of url and name maps, with a
                    // fixed fallback name when none was chosen.
                    listOf(mapOf(
                        "url" to it,
                        "name" to (selectedDocumentName.value ?: "Dokument")
                    ))
                } ?: emptyList(),
                selectedChannel.value?.id,
                selectedChannel.value?.name,
                selectedChannel.value?.icon,
                createdPoll.value,
                {
                    isUploading.value = false
                    onPostCreated()
                },
                { error ->
                    isUploading.value = false
                    errorMessage.value = error
                }
            )
        } catch (e: Exception) {
            // An exception from any upload skips createPost entirely, so no post is created.
            isUploading.value = false
            errorMessage.value = e.message
        }
    }
}
