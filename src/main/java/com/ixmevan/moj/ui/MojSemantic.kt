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
    val Surface: Color get() = MojColors.Bg
    /** زمینهٔ ضعیف‌تر. */
    val SurfaceSunken: Color get() = MojColors.BgSoft
    /** سطح برجسته — کارت‌ها. */
    val SurfaceRaised: Color get() = MojColors.Card
    /** سطح برجسته پررنگ. */
    val SurfaceHigh: Color get() = MojColors.CardHigh

    // ── مرزها ───────────────────────────────────────────────────────────────────
    val Outline: Color get() = MojColors.Stroke
    val OutlineSoft: Color get() = MojColors.StrokeSoft

    // ── متن ─────────────────────────────────────────────────────────────────────
    val TextPrimary: Color get() = MojColors.TextPrimary
    /**
     * Copying one of these into a stored val freezes the color at that moment. It then misses
     * later theme switches.
     */
    val TextSecondary: Color get() = MojColors.TextSecondary
    val TextTertiary: Color get() = MojColors.TextTertiary
    val TextMuted: Color get() = MojColors.TextMuted

    // ── لهجهٔ برند ─────────────────────────────────────────────────────────────
    val Accent: Color get() = MojColors.Accent
    val AccentDeep: Color get() = MojColors.AccentDeep
    /** متن روی سطوح با‌لهجه. */
    val OnAccent: Color get() = MojColors.OnAccent

    // ── کپسول‌ها / چیپ‌ها ──────────────────────────────────────────────────────
    val OnPill: Color get() = MojColors.PillText
    /**
     * OnPill is the text color intended for drawing on Pill. Change the two together.
     */
    val Pill: Color get() = MojColors.Pill

    // ── بادکنک پیام‌ها ─────────────────────────────────────────────────────────
    /** بادکنک پیام خود کاربر. */
    val BubbleMe: Color get() = MojColors.BubbleMe
    /** بادکنک پیام همدم / سیستم. */
    val BubbleThem: Color get() = MojColors.BubbleThem

    // ── سمانتیک موفقیت / وضعیت ────────────────────────────────────────────────
    val Success: Color get() = MojColors.Success
    val Warning: Color get() = MojColors.Warning
    val Danger: Color get() = MojColors.Danger

    /** آیا تم فعلی روشن است. */
    val isLight: Boolean get() = MojColors.isLight
}
