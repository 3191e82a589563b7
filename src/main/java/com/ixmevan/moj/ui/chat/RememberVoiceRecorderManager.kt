/*
 * Creates one VoiceRecorderManager for each context and scope pair and ties its lifetime to the
 * composition, so leaving the screen runs release().
 */
package com.ixmevan.moj.ui.chat

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
fun rememberVoiceRecorderManager(
    context: Context,
    scope: CoroutineScope,
    onSendAudio: (audioBase64: String, mimeType: String) -> Unit
): VoiceRecorderManager {
    // The key is only context and scope, so a new onSendAudio lambda on recomposition is ignored
    // and the first one stays in use.
    val manager = remember(context, scope) {
        VoiceRecorderManager(context, scope, onSendAudio)
    }
    DisposableEffect(manager) {
        onDispose { manager.release() }
    }
    return manager
}
