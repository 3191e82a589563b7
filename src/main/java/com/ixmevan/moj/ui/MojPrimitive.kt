package com.ixmevan.moj.ui

import androidx.compose.ui.graphics.Color

/**
 * رنگ‌های خام.
 */
object MojPrimitive {
    // سطح‌های تاریک
    val ink950         = Color(0xFF050506)
    /**
     * Values are 0xAARRGGBB with FF alpha, so all are opaque. Within a family, a lower number is
     * lighter, e.g. chalk50 is lighter than chalk400.
     */
    val ink900         = Color(0xFF0A0A0B)
    val slate850       = Color(0xFF141416)
    val slate800       = Color(0xFF1C1C1F)
    val slate700       = Color(0xFF26262A)
    val chalk50        = Color(0xFFF7F7F8)
    val chalk200       = Color(0xFFC9C9D1)
    val chalk400       = Color(0xFF9E9EA6)
    val chalkInk       = Color(0xFF0A0A0A)
    val cloud100       = Color(0xFFEDEDED)
    val gold400        = Color(0xFFF0B84A)
    val gold600        = Color(0xFF9A6412)
    val green400       = Color(0xFF34D399)
    val amber400       = Color(0xFFFCD34D)
    val red400         = Color(0xFFF87171)
    // تم روشن
    val lightInk        = Color(0xFF1B1B1E)
    val lightInkSoft    = Color(0xFF4A4B52)
    val lightInkFaint   = Color(0xFF72727A)
    val lightBubbleMe   = Color(0xFFFFEFD0)
    val lightBubbleThem = Color(0xFFFFFFFF)
}
