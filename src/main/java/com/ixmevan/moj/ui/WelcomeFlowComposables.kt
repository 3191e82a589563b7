package com.ixmevan.moj.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

// Centered bold title shown on the welcome screen.
internal val welcomeTitle: @Composable () -> Unit = {
    Text(
        text = "\u0648\u0631\u0648\u062f \u0628\u0647 \u062d\u0633\u0627\u0628 \u0648 \u0647\u0645\u062f\u0645 \u0642\u0628\u0644\u06cc",
        modifier = Modifier.fillMaxWidth(),
        color = MojColors.textPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}


// Label content for the cancel TextButton.
internal val textButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "\u0627\u0646\u0635\u0631\u0627\u0641",
        color = MojColors.textSecondary,
        fontSize = 12.sp,
    )
}
