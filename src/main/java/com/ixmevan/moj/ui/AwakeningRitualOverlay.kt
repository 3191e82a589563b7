package com.ixmevan.moj.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The awakening ritual: holding the seal for 1.8 s copies the soul key, plays the swoosh and, once
 * the stages have run, completes the ritual. Dragging tilts the seal.
 */
@Composable
fun AwakeningRitualOverlay(soulKey: String, onComplete: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    val isHolding = remember { mutableStateOf(false) }
    val holdProgress = remember { mutableFloatStateOf(0f) }
    val stage = remember { mutableIntStateOf(0) }
    val dragX = remember { mutableFloatStateOf(0f) }
    val dragY = remember { mutableFloatStateOf(0f) }
    // Once sealed, releasing the finger must not cancel the remaining stages.
    LaunchedEffect(isHolding.value || stage.intValue > 0) {
        awakeningRitualHold({ clipboard.setText(AnnotatedString(it)) }, soulKey, isHolding, holdProgress, stage)
    }
    LaunchedEffect(stage.intValue) { if (stage.intValue == 3) onComplete() }

    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xF0050510)).pointerInput(Unit) { awakeningRitualDrag(dragX, dragY) },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(24.dp)) {
            Box(
                modifier = Modifier.size(170.dp)
                    .graphicsLayer { rotationY = dragX.floatValue; rotationX = dragY.floatValue }
                    .clip(CircleShape)
                    .background(MojColors.accent.copy(alpha = 0.12f + 0.5f * holdProgress.floatValue))
                    .pointerInput(Unit) { awaitEachGesture { trackHoldToSeal(isHolding) } }
                    .pointerInput(Unit) { awakeningTapGestures(isHolding) }
                    .semantics { contentDescription = "مهر پیوند" },
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.fillMaxSize().padding(8.dp)) {
                    drawArc(MojColors.accent, -90f, 360f * holdProgress.floatValue, false, style = Stroke(6.dp.toPx()))
                }
                MojIcon(MojGlyph.Soul, size = 56.dp, color = Color.White)
            }
            Spacer(Modifier.height(28.dp))
            Text(
                when (stage.intValue) {
                    0 -> "برای مهر کردن پیوند، نگه دار"
                    1 -> "پیوند مهر شد"
                    else -> "کلید روحت کپی شد:\n$soulKey"
                },
                color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
        }
    }
}
