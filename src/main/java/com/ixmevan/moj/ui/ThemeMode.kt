/*
 * Lists the three theme choices, each pairing a Persian display title with an emoji icon.
 */
package com.ixmevan.moj.ui

// ═══════════════════════════════════════════════════════════════
//  حالت پوسته — SYSTEM / DARK / LIGHT
// ═══════════════════════════════════════════════════════════════

enum class ThemeMode(val title: String, val icon: String) {
    SYSTEM("سیستم", "⚙️"),
    DARK("تاریک", "🌙"),
    LIGHT("روشن", "☀️");
}
