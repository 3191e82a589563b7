/*
 * Holds fixed Persian text blocks for a data-deletion flow as stored composable lambdas. They
 * cover a titled warning body, a confirmation question with its longer description, and two
 * RowScope button labels, one accent-coloured and one muted. None of them holds state or deletes
 * anything, so callers place them into their own cards, dialogs or buttons.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stacks the title over the warning with 3 dp between them, inside 14 dp of padding on every side.
 */
internal val deleteDataContent: @Composable (() -> Unit) = {
    Column(modifier = Modifier.padding(14.dp)) {
                        Text("حذف داده‌های من", color = MojColors.accent, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(3.dp))
                        // The 16 sp line height keeps spacing even if this 10.5 sp warning wraps
                        // onto more lines.
                        Text(
                            "همدمت، حافظه‌اش، کیسه و همهٔ گفتگوها پاک می‌شوند. برگشت‌پذیر نیست.",
                            color = MojColors.textSecondary, fontSize = 10.5.sp, lineHeight = 16.sp
                        )
                    }
}

/**
 * The accent colour matches the card title and sets this action apart from the muted stay label
 * beside it.
 */
internal val clearButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("پاک کن", color = MojColors.accent, fontSize = 12.5.sp)
}

/**
 * Uses the same 12.5 sp size as the clear label, so the two button labels line up when shown side
 * by side.
 */
internal val stayButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("نه، بماند", color = MojColors.textSecondary, fontSize = 12.5.sp)
}

internal val confirmQuestion: @Composable (() -> Unit) = {
    Text("مطمئنی؟", color = MojColors.textPrimary, fontSize = 15.sp)
}

/**
 * The 19 sp line height on 12 sp text spaces out this longer description when it wraps.
 */
internal val deleteDescription: @Composable (() -> Unit) = {
    Text(
                "همه‌چیز پاک می‌شود — گفتگوها، خاطرات، چهره‌ها و قطره‌ها. فردا که برگردی، یک همدم تازه از صفر شروع می‌کند.",
                color = MojColors.textSecondary, fontSize = 12.sp, lineHeight = 19.sp
            )
}
