package com.ixmevan.moj.ui

import androidx.compose.ui.graphics.Color

/**
 * رنگ‌های خام.
 */
object MojPrimitive {
    // سطح‌های تاریک
    val Ink950         = Color(0xFF050506)
    /**
     * Values are 0xAARRGGBB with FF alpha, so all are opaque. Within a family, a lower number is
     * lighter, e.g. Chalk50 is lighter than Chalk400.
     */
    val Ink900         = Color(0xFF0A0A0B)
    val Slate850       = Color(0xFF141416)
    val Slate800       = Color(0xFF1C1C1F)
    val Slate700       = Color(0xFF26262A)
    val Chalk50        = Color(0xFFF7F7F8)
    val Chalk200       = Color(0xFFC9C9D1)
    val Chalk400       = Color(0xFF9E9EA6)
    val ChalkInk       = Color(0xFF0A0A0A)
    val Cloud100       = Color(0xFFEDEDED)
    val Gold400        = Color(0xFFF0B84A)
    val Gold600        = Color(0xFF9A6412)
    val Green400       = Color(0xFF34D399)
    val Amber400       = Color(0xFFFCD34D)
    val Red400         = Color(0xFFF87171)
    // تم روشن
    val LightInk        = Color(0xFF1B1B1E)
    val LightInkSoft    = Color(0xFF4A4B52)
    val LightInkFaint   = Color(0xFF72727A)
    val LightBubbleMe   = Color(0xFFFFEFD0)
    val LightBubbleThem = Color(0xFFFFFFFF)
}
