package com.ixmevan.moj.ui

import android.Manifest
import android.content.pm.PackageManager
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.ui.chat.ChatBottomSheets
import com.ixmevan.moj.ui.chat.ChatDiscoverSheet
import com.ixmevan.moj.ui.chat.rememberVoiceRecorderManager

/**
 * The chat tab: the messages, the status line, quick replies, the reply bar and the input with
 * image and voice. It also shows the image viewer, the discover sheet, the voice settings, the
 * level-up celebration and, while the state asks for it, the awakening ritual.
 */
@Composable
fun ChatScreen(viewModel: ChatViewModel, onNav: (Int) -> Unit, onChatOpened: () -> Unit) {
    val chatUiState = viewModel.uiState.collectAsState()
    val state = chatUiState.value
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val previewImage = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    var input by remember { mutableStateOf("") }
    var showVoiceSettings by remember { mutableStateOf(false) }
    val recorder = rememberVoiceRecorderManager(context, scope) { b64, mime -> viewModel.transcribeAndSend(b64, mime) }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recorder.startRecording()
    }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            if (bytes != null) {
                viewModel.sendMessage(input.trim(), Base64.encodeToString(bytes, Base64.NO_WRAP), uri.toString())
                input = ""
            }
        }
    }
    val voiceDropCost = state.economy.costs["voice"] ?: 0

    LaunchedEffect(Unit) {
        onChatOpened()
        scrollToLatestIfNotEmpty(listState, chatUiState)
    }
    LaunchedEffect(state.messages.size) { scrollToLatest(listState, chatUiState) }
    LaunchedEffect(state.isLoading) { if (state.isLoading) scrollToLatestAfterDelay(listState, chatUiState) }

    Box(modifier = Modifier.fillMaxSize().background(MojColors.bg)) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            ChatHeader(
                name = MojIdentity.displayCompanion(state.companion.name),
                autoVoice = state.autoVoice,
                onToggleAutoVoice = { viewModel.toggleAutoVoice() },
                onVoiceSettings = { showVoiceSettings = true },
                onDiscover = { viewModel.toggleDiscover(true) },
            )
            LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
                val messages = state.messages
                val itemContent = MessageItemContent(messages, viewModel, chatUiState, voiceDropCost, previewImage)
                items(messages.size, key = { messages[it].id }) { index -> itemContent(this, index) }
                if (state.isLoading) item(content = chatSkeletonLoading)
            }
            Column(modifier = Modifier.fillMaxWidth().imePadding().padding(horizontal = 12.dp)) {
                state.currentStatus?.let {
                    Text(it, color = MojColors.textSecondary, fontSize = 11.5.sp, modifier = Modifier.padding(vertical = 4.dp))
                }
                if (state.quickReplies.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        state.quickReplies.forEach { reply ->
                            Box(
                                modifier = Modifier.clip(RoundedCornerShape(14.dp)).border(1.dp, MojColors.accent, RoundedCornerShape(14.dp))
                                    .clickable { viewModel.sendMessage(reply) }.padding(horizontal = 12.dp, vertical = 7.dp),
                            ) { Text(reply, color = MojColors.accent, fontSize = 12.sp) }
                        }
                    }
                }
                state.replyingToMessage?.let { replying ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MojColors.card).padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MojIcon(MojGlyph.Reply, size = 14.dp, color = MojColors.accent)
                        Spacer(Modifier.width(8.dp))
                        Text(replying.text, color = MojColors.textSecondary, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                        IconBox(MojGlyph.Close, "لغو پاسخ") { viewModel.cancelReply() }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    when {
                        recorder.isRecording -> {
                            Text("● ضبط ${recorder.durationSec} ثانیه", color = MojColors.danger, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            IconBox(MojGlyph.Stop, "پایان ضبط") { recorder.stopRecordingAndReview() }
                        }
                        recorder.isReviewing -> {
                            IconBox(if (recorder.isPlaying) MojGlyph.Pause else MojGlyph.Play, "شنیدن") { recorder.togglePlayReview() }
                            Text("${recorder.playPositionSec} / ${recorder.durationSec} ثانیه", color = MojColors.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                            IconBox(MojGlyph.Trash, "حذف صدا") { recorder.discard() }
                            IconBox(MojGlyph.ArrowUp, "ارسال صدا") { recorder.send() }
                        }
                        else -> {
                            IconBox(MojGlyph.Camera, "فرستادن تصویر") { imagePicker.launch("image/*") }
                            OutlinedTextField(
                                value = input,
                                onValueChange = { input = it },
                                placeholder = { Text("پیامت را بنویس...", fontSize = 13.sp) },
                                colors = mojOutlinedTextFieldColors(),
                                shape = RoundedCornerShape(20.dp),
                                modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                            )
                            IconBox(MojGlyph.Mic, "ضبط صدا") {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                    recorder.startRecording()
                                } else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                            }
                            IconBox(MojGlyph.ArrowUp, "ارسال") {
                                if (input.isNotBlank()) {
                                    viewModel.sendMessage(input.trim())
                                    input = ""
                                }
                            }
                        }
                    }
                }
            }
            Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp)) {
                MojBottomBar(1, onNav)
                Spacer(Modifier.height(12.dp))
            }
        }

        previewImage.value?.let { (url, title, subtitle) ->
            ImageViewer(url, title, subtitle) { previewImage.value = null }
        }
        if (state.isDiscoverOpen) {
            ChatDiscoverSheet(state, onDelete = { viewModel.deleteGalleryItem(it) },
                onOpen = { previewImage.value = Triple(it, MojIdentity.displayCompanion(state.companion.name), "نگارهٔ گالری") },
                onDismiss = { viewModel.toggleDiscover(false) })
        }
        if (showVoiceSettings) {
            VoiceSettingsSheet(state.voiceGender, state.voiceSpeed, onSave = { gender, speed ->
                viewModel.updateVoiceSettings(gender, speed = speed)
                showVoiceSettings = false
            }, onDismiss = { showVoiceSettings = false })
        }
        state.levelUpCelebration?.let { levelUp ->
            AlertDialog(
                onDismissRequest = { viewModel.dismissLevelUpCelebration() },
                title = { Text("✨ سطح ${levelUp.newLevel}", color = MojColors.textPrimary, fontWeight = FontWeight.Bold) },
                text = { Text("پیوند ما از سطح ${levelUp.oldLevel} به ${levelUp.newLevel} رسید و ${levelUp.reward} قطره هدیه گرفتی.", color = MojColors.textSecondary) },
                confirmButton = { TextButton(onClick = { viewModel.dismissLevelUpCelebration() }) { Text("عالی", color = MojColors.accent) } },
                containerColor = MojColors.card,
            )
        }
        if (state.showAwakeningRitual) {
            AwakeningRitualOverlay(state.companion.soulKey) { viewModel.completeAwakeningRitual() }
        }
    }
}

@Composable
private fun ChatHeader(name: String, autoVoice: Boolean, onToggleAutoVoice: () -> Unit, onVoiceSettings: () -> Unit, onDiscover: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(name, color = MojColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        IconBox(if (autoVoice) MojGlyph.Volume else MojGlyph.Mute, if (autoVoice) "صدای خودکار روشن" else "صدای خودکار خاموش", onToggleAutoVoice)
        IconBox(MojGlyph.VoiceWaves, "تنظیم صدا", onVoiceSettings)
        IconBox(MojGlyph.Gallery, "گالری", onDiscover)
    }
}

@Composable
private fun IconBox(glyph: MojGlyph, label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(38.dp).clip(CircleShape).clickable(onClick = onClick).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { MojIcon(glyph, size = 18.dp, color = MojColors.textSecondary) }
}

/** Placeholder bubble while the companion's reply is awaited. */
@Composable
fun ChatSkeletonLoading() {
    val pulse by rememberInfiniteTransition(label = "skeleton").animateFloat(
        0.3f, 0.8f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "pulse",
    )
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.End) {
        Column(
            modifier = Modifier.width(180.dp).clip(RoundedCornerShape(18.dp)).background(MojColors.bubbleThem).padding(12.dp).alpha(pulse),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp)).background(MojColors.stroke))
            Box(Modifier.fillMaxWidth(0.6f).height(10.dp).clip(RoundedCornerShape(5.dp)).background(MojColors.stroke))
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VoiceSettingsSheet(gender: String, speed: Int, onSave: (String, Int) -> Unit, onDismiss: () -> Unit) {
    var chosen by remember { mutableStateOf(gender.ifBlank { "female" }) }
    val chosenSpeed = remember { mutableFloatStateOf(speed.toFloat()) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MojColors.card, dragHandle = ChatBottomSheets.DragHandleTertiary) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text("صدای همدم", color = MojColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("female" to "زن", "male" to "مرد").forEach { (key, label) ->
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(14.dp))
                            .background(if (chosen == key) MojColors.pill else MojColors.cardHigh)
                            .clickable { chosen = key }.padding(horizontal = 16.dp, vertical = 8.dp),
                    ) { Text(label, color = if (chosen == key) MojColors.pillText else MojColors.textSecondary, fontSize = 12.sp) }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("سرعت: ${chosenSpeed.floatValue.toInt()}", color = MojColors.textSecondary, fontSize = 12.sp)
            Slider(value = chosenSpeed.floatValue, onValueChange = { chosenSpeed.floatValue = it }, valueRange = -50f..50f,
                modifier = Modifier.semantics { contentDescription = "سرعت صدا" })
            TextButton(onClick = { onSave(chosen, chosenSpeed.floatValue.toInt()) }) { Text("ذخیره", color = MojColors.accent) }
        }
    }
}
