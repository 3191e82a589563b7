/*
 * Defines two stored composable lambdas that render fixed Persian label text at 11 sp. One is
 * padded, semibold and accent-coloured. The other is bold in the on-accent colour and takes a
 * RowScope receiver.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * With no receiver, this lambda fits any plain composable slot, and it carries its own 9 by 5 dp
 * padding.
 */
internal val markAllReadLabel: @Composable (() -> Unit) = {
    Text(
                                    "خواندن همه ✓",
                                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                                    color = MojColors.accent,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
}

/**
 * The RowScope receiver lets this lambda fill Row-scoped content slots, such as Material button
 * content, although the body never uses the scope.
 */
internal val viewAndActLabel: @Composable (RowScope.() -> Unit) = {
    Text("مشاهده و اقدام ↗",
                                color = MojColors.onAccent,
                                fontSize = 11.sp, fontWeight = FontWeight.Bold)
}
