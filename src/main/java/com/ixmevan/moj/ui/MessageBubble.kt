/*
 * Renders one chat message as a bubble, plus the small music card and time formatter it uses.
 * MessageBubble works out a single media value from the message, picks at most one of loading,
 * music or image for the media slot, then draws the text and a footer row. A horizontal drag moves
 * the whole row through an Animatable, and the end of the drag is handed to swipeReplyAnimation
 * along with onReply. Voice and music controls hold no state of their own: they compare ids and
 * titles in ChatUiState against this message and raise callbacks for the caller to act on.
 */
package com.ixmevan.moj.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixmevan.moj.data.ChatUiState
import com.ixmevan.moj.data.Message
import com.ixmevan.moj.data.MessageStatus
import com.ixmevan.moj.data.MojApi
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * One chat bubble: the quoted reply, an image or a music card, the text, and under a companion
 * message the play button for its speech. Dragging sideways past 90 quotes the message.
 */
@Composable
fun MessageBubble(
    message: Message,
    fullAvatarUrl: String?,
    onPlayAudio: () -> Unit,
    onPreviewImage: (String) -> Unit,
    chatUiState: ChatUiState,
    voiceDropCost: Int,
    onToggleMusic: (String, String, String, String?) -> Unit,
    onSeekMusic: (Float) -> Unit,
    onStopMusic: () -> Unit,
    onReply: (Message) -> Unit,
) {
    // Drag callbacks are plain lambdas, not suspend functions, so each offset change is launched
    // in this composition-bound scope.
    val scope = rememberCoroutineScope()
    // Holds the row's horizontal offset in pixels. It is keyed on message.id, so a different
    // message shown in this slot starts at 0 instead of inheriting an old drag.
    val offsetX = remember(message.id) { Animatable(0f) }
    // A streamed reply keeps its media in mediaUrl, a fetched one in imageUri; a server path is resolved
    // as the stream's done resolves it.
    val media = (message.mediaUrl ?: message.imageUri)?.takeIf { it.isNotBlank() }
        ?.let { if (it.startsWith("http") || it.startsWith("music://")) it else "${MojApi.BASE_URL}$it" }
    val isMusic = message.mediaType == "music" || media?.startsWith("music://") == true
    // imagePreviewUri takes precedence over the resolved media. Music media is never used as an
    // image, but a preview on a music message still makes image non-null.
    val image = message.imagePreviewUri ?: media?.takeIf { !isMusic }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .offset { IntOffset(offsetX.value.roundToInt(), 0) }
            .pointerInput(message.id) {
                // Each drag delta is added to the current offset and clamped to ±120. For example,
                // 100 + 50 snaps to 120. Consuming the change keeps other pointer handlers from
                // acting on the same movement. Cancelling resets the offset, and ending the drag
                // runs the swipe-reply animation.
                detectHorizontalDragGestures(
                    onDragEnd = { scope.launch { swipeReplyAnimation(offsetX, onReply, message) } },
                    onDragCancel = { scope.launch { resetOffsetAnimation(offsetX) } },
                    onHorizontalDrag = { change, amount ->
                        change.consume()
                        scope.launch { snapOffsetAnimation(offsetX, (offsetX.value + amount).coerceIn(-120f, 120f)) }
                    },
                )
            },
        horizontalArrangement = if (message.isUser) Arrangement.Start else Arrangement.End,
        verticalAlignment = Alignment.Bottom,
    ) {
        // The bubble is capped at 290 dp wide. In the color choice, isError is tested first, so an
        // error bubble gets the danger tint whether it was sent by the user or not.
        Column(
            modifier = Modifier.widthIn(max = 290.dp).clip(RoundedCornerShape(18.dp))
                .background(
                    when {
                        message.isError -> MojColors.danger.copy(alpha = 0.15f)
                        message.isUser -> MojColors.bubbleMe
                        else -> MojColors.bubbleThem
                    }
                )
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            // The quote block appears only when replyToText is non-null. A missing sender shows as
            // an empty line, not as a missing row.
            if (message.replyToText != null) {
                Column(
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(MojColors.stroke.copy(alpha = 0.35f))
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                ) {
                    Text(message.replyToSender ?: "", color = MojColors.accent, fontSize = 10.5.sp)
                    Text(message.replyToText, color = MojColors.textSecondary, fontSize = 11.sp, maxLines = 2)
                }
                Spacer(Modifier.height(6.dp))
            }
            // The media slot shows at most one thing, in this order: the loading spinner with its
            // caption, then the music card, then the image.
            if (message.isMediaLoading) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = MojColors.accent, strokeWidth = 2.dp)
                    Spacer(Modifier.size(8.dp))
                    Text(message.caption ?: "", color = MojColors.textSecondary, fontSize = 11.sp)
                }
            } else if (isMusic) {
                // isMusic can be true from mediaType alone while media is null. In that case an
                // empty string is passed, and MusicCard derives an empty title from it.
                MusicCard(media ?: "", chatUiState, onToggleMusic, onSeekMusic, onStopMusic)
            } else if (image != null) {
                // The image is cropped into a fixed 200 dp tall strip, and a tap hands the same
                // string that was displayed to onPreviewImage.
                AsyncImage(
                    model = image,
                    contentDescription = "تصویر",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(12.dp))
                        .clickable { onPreviewImage(image) },
                )
            }
            if (message.text.isNotBlank()) {
                // The gap is added whenever music or an image is present, even while the loading
                // branch is the one actually shown.
                if (isMusic || image != null) Spacer(Modifier.height(6.dp))
                Text(message.text, color = if (message.isError) MojColors.danger else MojColors.textPrimary, fontSize = 14.sp, lineHeight = 21.sp)
            }
            // The footer row always holds the time when it is non-blank. User messages add a
            // status mark, and non-error companion messages with text add the voice controls.
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (message.time.isNotBlank()) Text(message.time, color = MojColors.textTertiary, fontSize = 9.5.sp)
                if (message.isUser) {
                    Spacer(Modifier.size(4.dp))
                    Text(
                        when (message.status) {
                            MessageStatus.SENDING -> "◷"
                            MessageStatus.SENT -> "✓"
                            else -> "✓✓"
                        },
                        color = if (message.status == MessageStatus.READ) MojColors.accent else MojColors.textTertiary,
                        fontSize = 10.sp,
                        modifier = Modifier.semantics { contentDescription = message.status.name },
                    )
                } else if (!message.isError && message.text.isNotBlank()) {
                    // ChatUiState holds a single loading id and a single playing id, so at most
                    // one bubble shows each of them. Loading is checked first, so the spinner
                    // replaces the button even if the playing flags also match.
                    val loading = chatUiState.loadingVoiceMessageId == message.id
                    val playing = chatUiState.isVoicePlaying && chatUiState.playingVoiceMessageId == message.id
                    if (loading) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = MojColors.accent, strokeWidth = 1.5.dp)
                    } else if (playing) {
                        // Both the stop button and the play button call the same onPlayAudio. What
                        // the tap does depends on the caller, not on which button is shown.
                        TextButton(onClick = onPlayAudio) {
                            MojIcon(MojGlyph.Stop, size = 11.dp, color = MojColors.accent)
                            Spacer(Modifier.size(5.dp))
                            Text("توقف", color = MojColors.accent, fontSize = 12.sp)
                        }
                    } else {
                        TextButton(onClick = onPlayAudio, content = playButtonLabel)
                    }
                    // The drop cost is shown only when it is positive, so passing 0 hides it.
                    if (voiceDropCost > 0) Text("$voiceDropCost قطره", color = MojColors.textTertiary, fontSize = 9.5.sp)
                }
            }
        }
        // The avatar is added after the bubble in the row, only for companion messages that have
        // an avatar URL.
        if (!message.isUser && fullAvatarUrl != null) {
            Spacer(Modifier.size(6.dp))
            AsyncImage(model = fullAvatarUrl, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.size(28.dp).clip(CircleShape))
        }
    }
}

/** A music message: `music://title` is resolved by the server, an http link is played as it is. */
@Composable
private fun MusicCard(
    mediaUrl: String,
    state: ChatUiState,
    onToggleMusic: (String, String, String, String?) -> Unit,
    onSeekMusic: (Float) -> Unit,
    onStopMusic: () -> Unit,
) {
    val title = mediaUrl.removePrefix("music://").takeIf { it != mediaUrl } ?: mediaUrl.substringAfterLast('/')
    val direct = mediaUrl.takeIf { it.startsWith("http") }
    // This card counts as the current track when the exact title matches. The loading check below
    // compares the trimmed title against loadingMusicKey instead.
    val isCurrent = state.musicTitle == title
    val loading = state.isMusicLoading && state.loadingMusicKey == title.trim()
    Column(modifier = Modifier.widthIn(min = 220.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tapping the round button calls onToggleMusic with the title in both the first and
            // third places and the direct link last. While loading, it shows a spinner in place of
            // the icon.
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape).background(MojColors.accent)
                    .clickable { onToggleMusic(title, "", title, direct) }
                    .semantics { contentDescription = "پخش آهنگ" },
                contentAlignment = Alignment.Center,
            ) {
                // Pause shows only when this card is current and music is playing. Otherwise the
                // play glyph shows, including for cards that are not current.
                if (loading) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = MojColors.onAccent, strokeWidth = 2.dp)
                else MojIcon(if (isCurrent && state.isMusicPlaying) MojGlyph.Pause else MojGlyph.Play, size = 14.dp, color = MojColors.onAccent)
            }
            Spacer(Modifier.size(10.dp))
            Column {
                Text(title, color = MojColors.textPrimary, fontSize = 13.sp, maxLines = 1)
                // Elapsed and total times, the stop button and the seek slider appear only on the
                // current track's card.
                if (isCurrent) Text("${formatMs(state.musicCurrentMs)} / ${formatMs(state.musicTotalMs)}", color = MojColors.textTertiary, fontSize = 10.sp)
            }
            if (isCurrent) {
                Spacer(Modifier.size(10.dp))
                Box(
                    modifier = Modifier.size(28.dp).clip(CircleShape).background(MojColors.stroke)
                        .clickable(onClick = onStopMusic)
                        .semantics { contentDescription = "توقف آهنگ" },
                    contentAlignment = Alignment.Center,
                ) { MojIcon(MojGlyph.Stop, size = 11.dp, color = MojColors.textPrimary) }
            }
        }
        // Slider uses its default 0 to 1 range, so musicProgress is expected as a fraction, and
        // onSeekMusic receives a fraction in the same range.
        if (isCurrent) Slider(value = state.musicProgress, onValueChange = onSeekMusic)
    }
}

/**
 * Whole minutes, then seconds padded to two digits. For example, 125000 ms gives 2 min and 125 %
 * 60 = 5 s, shown as "2:05". Minutes do not roll over into hours, so 3,600,000 ms shows as
 * "60:00".
 */
private fun formatMs(ms: Int): String = "%d:%02d".format(ms / 60000, ms / 1000 % 60)
