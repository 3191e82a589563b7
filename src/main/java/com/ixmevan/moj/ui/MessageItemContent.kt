/*
 * Draws one chat row by casting the item at an index to Message and passing it to MessageBubble.
 * It also sends the bubble's playback, music, seek, stop and reply events to the ChatViewModel.
 * Image taps fill the shared previewImage slot. The constructor captures the list, state holder
 * and slot once. Each invoke reads the current uiState, so the bubble always gets the latest chat
 * state.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixmevan.moj.data.ChatUiState
import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.data.Message

internal class MessageItemContent(
    private val items: List<Any>,
    private val viewModel: ChatViewModel,
    private val uiState: State<ChatUiState>,
    private val voiceDropCost: Int,
    private val previewImage: MutableState<Triple<String, String, String>?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The list is typed Any, so this cast throws ClassCastException if the item at this index
        // is not a Message.
        val message = items[index] as Message
        // Reading uiState.value inside composition makes this row recompose whenever the chat
        // state changes.
        val chatUiState = uiState.value
        // The preview reads uiState again on tap, so it uses the companion name current
        // then; the Triple holds URL, name, fixed string.
        MessageBubble(
            message = message,
            fullAvatarUrl = chatUiState.companion.fullAvatarUrl,
            onPlayAudio = { viewModel.playMessageAudio(message.id, message.text) },
            onPreviewImage = { imageUrl ->
                previewImage.value = Triple(
                    imageUrl,
                    MojIdentity.displayCompanion(uiState.value.companion.name),
                    "\u0646\u06af\u0627\u0631\u0647\u0654 \u06af\u0641\u062a\u06af\u0648"
                )
            },
            chatUiState = chatUiState,
            voiceDropCost = voiceDropCost,
            onToggleMusic = { title, artist, query, cover ->
                viewModel.toggleMusic(title, artist, query, cover)
            },
            onSeekMusic = { value ->
                viewModel.seekMusic(value)
            },
            onStopMusic = {
                viewModel.stopMusic()
            },
            onReply = { msg ->
                viewModel.setReplyingTo(msg)
            }
        )
    }
}
