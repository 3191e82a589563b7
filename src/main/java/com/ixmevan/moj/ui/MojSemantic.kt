package com.ixmevan.moj.ui

import androidx.compose.ui.graphics.Color

/**
 * رنگ‌های **معنایی** (semantic tokens).
 *
 * هر مقدار در هر بار خواندن از [MojColors] گرفته می‌شود تا با تعویض تم به‌روز باشد.
 */
object MojSemantic {

    // ── زمینه و سطوح ───────────────────────────────────────────────────────────
    /** زمینهٔ اصلی برنامه (فون کل صفحه). */
    val Surface: Color get() = MojColors.bg
    /** زمینهٔ ضعیف‌تر. */
    val SurfaceSunken: Color get() = MojColors.bgSoft
    /** سطح برجسته — کارت‌ها. */
    val SurfaceRaised: Color get() = MojColors.card
    /** سطح برجسته پررنگ. */
    val SurfaceHigh: Color get() = MojColors.cardHigh

    // ── مرزها ───────────────────────────────────────────────────────────────────
    val Outline: Color get() = MojColors.stroke
    val OutlineSoft: Color get() = MojColors.strokeSoft

    // ── متن ─────────────────────────────────────────────────────────────────────
    val TextPrimary: Color get() = MojColors.textPrimary
    /**
     * Copying one of these into a stored val freezes the color at that moment. It then misses
     * later theme switches.
     */
    val TextSecondary: Color get() = MojColors.textSecondary
    val TextTertiary: Color get() = MojColors.textTertiary
    val TextMuted: Color get() = MojColors.textMuted

    // ── لهجهٔ برند ─────────────────────────────────────────────────────────────
    val Accent: Color get() = MojColors.accent
    val AccentDeep: Color get() = MojColors.accentDeep
    /** متن روی سطوح با‌لهجه. */
    val OnAccent: Color get() = MojColors.onAccent

    // ── کپسول‌ها / چیپ‌ها ──────────────────────────────────────────────────────
    val OnPill: Color get() = MojColors.pillText
    /**
     * OnPill is the text color intended for drawing on Pill. Change the two together.
     */
    val Pill: Color get() = MojColors.pill

    // ── بادکنک پیام‌ها ─────────────────────────────────────────────────────────
    /** بادکنک پیام خود کاربر. */
    val BubbleMe: Color get() = MojColors.bubbleMe
    /** بادکنک پیام همدم / سیستم. */
    val BubbleThem: Color get() = MojColors.bubbleThem

    // ── سمانتیک موفقیت / وضعیت ────────────────────────────────────────────────
    val Success: Color get() = MojColors.success
    val Warning: Color get() = MojColors.warning
    val Danger: Color get() = MojColors.danger

    /** آیا تم فعلی روشن است. */
    val isLight: Boolean get() = MojColors.isLight
}
