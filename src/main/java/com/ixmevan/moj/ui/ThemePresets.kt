package com.ixmevan.moj.ui

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable

/**
 * Tints the default drag handle with MojColors.textSecondary.
 */
@Composable
private fun ThemePresetsDragHandle() {
    BottomSheetDefaults.DragHandle(color = MojColors.textSecondary)
}
