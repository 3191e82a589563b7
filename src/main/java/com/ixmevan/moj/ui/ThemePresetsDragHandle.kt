/*
 * BottomSheetDefaults.DragHandle is marked experimental in Material 3, hence the opt-in;
 * everything but its color stays at the defaults.
 */
package com.ixmevan.moj.ui

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

/**
 * Tints the default drag handle with MojColors.textSecondary.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ThemePresetsDragHandle() {
    BottomSheetDefaults.DragHandle(color = MojColors.textSecondary)
}
