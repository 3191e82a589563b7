package com.ixmevan.moj.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * These three labels differ only in text; size, weight and onAccent color match, so restyle all
 * three together.
 */
@Composable
private fun RowScope.StatDetailsButtonLabel1() {
    Text(
        "متوجه شدم",
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        color = MojColors.onAccent
    )
}

@Composable
private fun RowScope.StatDetailsButtonLabel2() {
    Text(
        "بستن",
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        color = MojColors.onAccent
    )
}

@Composable
private fun RowScope.StatDetailsButtonLabel3() {
    Text(
        "عالیه",
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        color = MojColors.onAccent
    )
}
