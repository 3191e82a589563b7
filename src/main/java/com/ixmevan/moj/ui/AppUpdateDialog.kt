package com.ixmevan.moj.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmevan.moj.data.AppUpdateInfo

/**
 * The update dialog. Its pieces live in UpdateDialogComposables.
 */
@Composable
fun UpdateDialog(info: AppUpdateInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val parts = UpdateDialogComposables
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("نسخه جدید موج (نسخه ${info.latestVersionName})", color = MojColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (info.isMandatory) {
                    Box(Modifier.clip(RoundedCornerShape(8.dp)).background(MojColors.danger.copy(alpha = 0.15f))) { parts.mandatoryBadge() }
                }
                Text(info.changelog.ifBlank { "بهبود سیستم" }, color = MojColors.textSecondary, fontSize = 12.5.sp, lineHeight = 19.sp)
            }
        },
        confirmButton = {
            Button(
                onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.bazaarUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } },
                colors = ButtonDefaults.buttonColors(containerColor = MojColors.accent, contentColor = MojColors.onAccent),
                content = parts.downloadLabel
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = parts.laterLabel) },
        shape = RoundedCornerShape(22.dp),
        containerColor = MojColors.card
    )
}
