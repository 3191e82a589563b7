/*
 * Holds the update dialog's fixed Compose content as stored lambdas rather than functions, so
 * callers hand the same value straight to a slot.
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

/** Shared content lambdas used by the update dialog. */
object UpdateDialogComposables {
    /**
     * This lambda takes no receiver, so it fits any plain composable slot; the padding of 8 dp
     * horizontal and 3 dp vertical is applied to the Text itself.
     */
    internal val mandatoryBadge: @Composable () -> Unit = {
        Text(
            text = "به‌روزرسانی الزامی",
            modifier = Modifier.padding(8.dp, 3.dp),
            color = MojColors.danger,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * The RowScope receiver matches row-typed content slots, such as a Material 3 button's
     * content.
     */
    internal val downloadLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "دریافت از کافه‌بازار",
            fontSize = 12.5.sp
        )
    }
    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "شاید بعداً",
            color = MojColors.textTertiary,
            fontSize = 12.sp
        )
    }
}
