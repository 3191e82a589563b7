/*
 * Composable lambdas for ChatScreen slots. The LazyItemScope one shows ChatSkeletonLoading as a
 * lazy-list item, and the RowScope one is a play-button label. The internal lambdas can be passed
 * as content from other files in the module.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// قطعات بازاستفاده‌شونده‌ی ChatScreen (ترکیب‌پذیر).
internal val chatSkeletonLoading: @Composable LazyItemScope.() -> Unit = { ChatSkeletonLoading() }
/**
 * Composes nothing, so any slot given this lambda stays empty.
 */
private val emptyContentA: @Composable () -> Unit = {}
private val emptyContentB: @Composable () -> Unit = {}

/**
 * An inner Row centers the icon and text vertically.
 */
internal val playButtonLabel: @Composable RowScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        MojIcon(MojGlyph.Play, Modifier, 11.dp, MojColors.textPrimary)
        // A 5dp gap keeps the icon from touching the label.
        Spacer(Modifier.width(5.dp))
        Text("پخش", color = MojColors.textPrimary, fontSize = 12.sp)
    }
}
