package com.ixmevan.moj.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ixmevan.moj.data.ChatUiState
import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.data.SoulNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * These three labels differ only in text; size, weight and onAccent color match, so restyle all
 * three together.
 */
@Composable
private fun RowScope.StatDetailsGotItLabel() {
    Text(
        "متوجه شدم",
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        color = MojColors.onAccent
    )
}

@Composable
private fun RowScope.StatDetailsCloseLabel() {
    Text(
        "بستن",
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        color = MojColors.onAccent
    )
}

@Composable
private fun RowScope.StatDetailsGreatLabel() {
    Text(
        "عالیه",
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        color = MojColors.onAccent
    )
}

/** پنجرهٔ جزئیات پیوند */
@Composable
fun BondDetailDialog(score: Int, companionName: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("پیوند تو و $companionName", color = MojColors.textPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("$score%", color = MojColors.accent, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                LinearProgressIndicator(
                    progress = { score.coerceIn(0, 100) / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = MojColors.accent,
                    trackColor = MojColors.cardHigh,
                )
                Text("هر گفتگو پیوندتان را عمیق‌تر می‌کند.", color = MojColors.textSecondary, fontSize = 12.sp)
            }
        },
        confirmButton = {
            Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = MojColors.accent)) { StatDetailsGotItLabel() }
        },
        containerColor = MojColors.bgSoft,
    )
}

/** پنجرهٔ جزئیات سطح */
@Composable
fun LevelDetailDialog(level: Int, bondScore: Int, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("سطح $level", color = MojColors.textPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Text(
                "پیوند کنونی $bondScore% است؛ با ادامهٔ گفتگو سطح همدمت بالا می‌رود.",
                color = MojColors.textSecondary, fontSize = 12.sp,
            )
        },
        confirmButton = {
            Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = MojColors.accent)) { StatDetailsGreatLabel() }
        },
        containerColor = MojColors.bgSoft,
    )
}

/** برگهٔ یادگاری‌ها: گره‌های صورت‌فلکی روح */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemoriesDetailSheet(viewModel: ChatViewModel, state: ChatUiState, companionName: String, onDismiss: () -> Unit) {
    LaunchedEffect(Unit) { viewModel.refreshDiscoverData() }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = MojColors.bgSoft,
    ) {
        Column(Modifier.padding(horizontal = 20.dp).navigationBarsPadding()) {
            Text("یادگاری‌های $companionName", color = MojColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("${state.soulNodes.size} خاطره", color = MojColors.textTertiary, fontSize = 11.sp)
            Spacer(Modifier.height(12.dp))
            if (state.soulNodes.isEmpty()) {
                Text("هنوز خاطره‌ای ثبت نشده", color = MojColors.textSecondary, fontSize = 12.sp)
            }
            LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.soulNodes, key = { it.id }) { MemoryCardItem(it) }
            }
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MojColors.accent),
            ) { StatDetailsCloseLabel() }
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
internal fun MemoryCardItem(node: SoulNode) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MojColors.card)
            .padding(12.dp),
    ) {
        Text(node.label, color = MojColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        if (node.fullText.isNotBlank()) {
            Spacer(Modifier.height(3.dp))
            Text(node.fullText, color = MojColors.textSecondary, fontSize = 11.5.sp)
        }
        Text(node.type, color = MojColors.accent, fontSize = 10.sp)
    }
}
