package com.ixmevan.moj.ui

import androidx.compose.ui.graphics.Color

/* Palette shared by everything on the Home tab, read from MojColors on each
   access so no hex is duplicated. */
internal object HomeStyle {
    /**
     * bgTop and bgBottom both resolve to MojColors.bg, and gold and goldSoft both resolve to
     * accent.
     */
    val bgTop: Color get() = MojColors.bg
    val bgMid: Color get() = MojColors.bgSoft
    val bgBottom: Color get() = MojColors.bg
    val cardTop: Color get() = MojColors.cardHigh
    /**
     * Only border alters its source, using stroke at 85% alpha.
     */
    val border: Color get() = MojColors.stroke.copy(alpha = 0.85f)
    val gold: Color get() = MojColors.accent
    val goldSoft: Color get() = MojColors.accent
    val textPrimary: Color get() = MojColors.textPrimary
    val textMuted: Color get() = MojColors.textSecondary
    val textSoft: Color get() = MojColors.textMuted
}
