package com.ixmevan.moj.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// قطعات بازاستفاده‌شونده‌ی ImageViewer (ترکیب‌پذیر).
internal val retryLabel: @Composable () -> Unit = {
    Text(
        "تلاش دوباره",
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
    )
}
