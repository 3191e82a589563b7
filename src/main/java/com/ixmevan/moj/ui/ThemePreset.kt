/*
 * Describes a named color theme as hex strings, with bgSoftHex defaulting to bgHex.
 */
package com.ixmevan.moj.ui

import androidx.compose.ui.graphics.Color

data class ThemePreset(
    val id: String,
    val name: String,
    val accentHex: String,
    val bgHex: String,
    val bgSoftHex: String = bgHex,
    val cardHex: String = "#141416",
    val cardHighHex: String = "#1C1C1F",
    val strokeHex: String = "#26262A",
    val pillHex: String = "#EDEDED",
    val pillTextHex: String = "#0A0A0A"
) {
    /**
     * Parsed again on every read; if parsing returns null, a fixed palette color is used instead,
     * and bgColor does the same.
     */
    val accentColor: Color
        get() = MojColors.parseHex(accentHex) ?: MojPrimitive.gold400
    val bgColor: Color
        get() = MojColors.parseHex(bgHex) ?: MojPrimitive.ink950
}
