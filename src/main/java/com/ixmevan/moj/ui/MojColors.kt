package com.ixmevan.moj.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontFamily

/**
 * نقش‌های معنایی رنگ. همهٔ رنگ‌ها state هستند تا [applyTheme] بتواند نقش‌ها را
 * جایگزین کند؛ [adaptContrast] خوانایی را روی زمینهٔ روشن به‌صورت خودکار تضمین می‌کند.
 */
object MojColors {
    // ── state قابل‌تغییر (پیش‌فرض‌ها، جایگزین‌شونده با applyTheme) ──
    private var _isLight by mutableStateOf(false)        // زمینهٔ روشن
    val isLight: Boolean get() = _isLight

    private var _bg by mutableStateOf(MojPrimitive.ink950)
    var bg: Color get() = _bg; private set(value) { _bg = value }

    private var _bgSoft by mutableStateOf(MojPrimitive.ink900)
    var bgSoft: Color get() = _bgSoft; private set(value) { _bgSoft = value }

    private var _card by mutableStateOf(MojPrimitive.slate850)
    var card: Color get() = _card; private set(value) { _card = value }

    private var _cardHigh by mutableStateOf(MojPrimitive.slate800)
    var cardHigh: Color get() = _cardHigh; private set(value) { _cardHigh = value }

    private var _stroke by mutableStateOf(MojPrimitive.slate700)
    var stroke: Color get() = _stroke; private set(value) { _stroke = value }

    private var _textPrimary by mutableStateOf(MojPrimitive.chalk50)
    var textPrimary: Color get() = _textPrimary; private set(value) { _textPrimary = value }

    private var _textSecondary by mutableStateOf(MojPrimitive.chalk200)
    var textSecondary: Color get() = _textSecondary; private set(value) { _textSecondary = value }

    private var _textTertiary by mutableStateOf(MojPrimitive.chalk400)
    var textTertiary: Color get() = _textTertiary; private set(value) { _textTertiary = value }

    /**
     * This sits 70% of the way from tertiary toward secondary, recomputed on each read.
     */
    val textMuted: Color get() = lerp(_textTertiary, _textSecondary, 0.7f)

    private var _pill by mutableStateOf(MojPrimitive.cloud100)
    var pill: Color get() = _pill; private set(value) { _pill = value }

    private var _pillText by mutableStateOf(MojPrimitive.chalkInk)
    var pillText: Color get() = _pillText; private set(value) { _pillText = value }

    private var _ember by mutableStateOf(MojPrimitive.gold400)
    var ember: Color get() = _ember; private set(value) { _ember = value }
    /**
     * This is an alias of ember, so both names read and write the same state.
     */
    var accent: Color get() = _ember; private set(value) { _ember = value }

    private var _emberDeep by mutableStateOf(MojPrimitive.gold600)
    var accentDeep: Color get() = _emberDeep; private set(value) { _emberDeep = value }
    /**
     * This is an alias of accentDeep over the same _emberDeep state.
     */
    var emberDeep: Color get() = _emberDeep; private set(value) { _emberDeep = value }

    private var _bubbleMe by mutableStateOf(MojPrimitive.slate800)
    var bubbleMe: Color get() = _bubbleMe; private set(value) { _bubbleMe = value }

    private var _bubbleThem by mutableStateOf(MojPrimitive.slate850)
    var bubbleThem: Color get() = _bubbleThem; private set(value) { _bubbleThem = value }

    private var _fontKey by mutableStateOf("default")
    var fontKey: String get() = _fontKey; private set(value) { _fontKey = value }
    /** serif/cursive → نسخ، mono → عرض‌ثابت، بقیه → ویزرمتن. */
    val typeface: FontFamily
        get() = when (_fontKey) {
            "mono" -> FontFamily.Monospace
            "serif", "cursive" -> MojFonts.naskh
            else -> MojFonts.vazirmatn
        }

    // نام‌های قدیمی
    val strokeSoft: Color get() = _stroke.copy(alpha = 0.1f)
    /**
     * These older names read the current roles live, so they follow applyTheme.
     */
    val sealGold: Color get() = _ember
    val ink: Color get() = _bg
    val paper: Color get() = _pill

    /**
     * اعمال پالت. نقش‌های null یا نامعتبر دست‌نخورده می‌مانند. سپس
     * [adaptContrast] خوانایی را روی زمینهٔ روشن تضمین می‌کند.
     */
    fun applyTheme(
        bgHex: String? = null, bgSoftHex: String? = null, cardHex: String? = null,
        cardHighHex: String? = null, strokeHex: String? = null,
        textHex: String? = null, textSecondaryHex: String? = null, textTertiaryHex: String? = null,
        pillHex: String? = null, pillTextHex: String? = null,
        accentHex: String? = null, accentDeepHex: String? = null,
        bubbleMeHex: String? = null, bubbleThemHex: String? = null, fontFamily: String? = null,
    ) {
        parseHex(bgHex)?.let { _bg = it }
        parseHex(bgSoftHex)?.let { _bgSoft = it }
        parseHex(cardHex)?.let { _card = it }
        parseHex(cardHighHex)?.let { _cardHigh = it }
        parseHex(strokeHex)?.let { _stroke = it }
        parseHex(textHex)?.let { _textPrimary = it }
        parseHex(textSecondaryHex)?.let { _textSecondary = it }
        parseHex(textTertiaryHex)?.let { _textTertiary = it }
        parseHex(pillHex)?.let { _pill = it }
        parseHex(pillTextHex)?.let { _pillText = it }
        parseHex(accentHex)?.let { _ember = it }
        parseHex(accentDeepHex)?.let { _emberDeep = it }
        parseHex(bubbleMeHex)?.let { _bubbleMe = it }
        parseHex(bubbleThemHex)?.let { _bubbleThem = it }
        // A blank or null font name keeps the current key.
        if (!fontFamily.isNullOrBlank()) _fontKey = fontFamily
        // This runs after every role is assigned so that checks use the final background. It runs
        // on every call, even one that changes no colour.
        adaptContrast()
    }

    // رنگ‌های وضعیت، در صورت نیاز تیره‌تر تا روی زمینه خوانا باشند.
    val success: Color get() = readableStatus(MojPrimitive.green400)
    val warning: Color get() = readableStatus(MojPrimitive.amber400)
    val danger: Color get() = readableStatus(MojPrimitive.red400)

    /**
     * An accent with luminance above 0.5 gets near-black text; any other accent gets white.
     */
    val onAccent: Color get() = Color(if (relLum(_ember) > 0.5f) 0xFF141416 else 0xFFFFFFFF)

    /**
     * The result is recomputed on every read against the current _bg and is never stored. Only a
     * colour darker than the background is darkened; on a darker background that would lower the
     * contrast.
     */
    private fun readableStatus(base: Color): Color =
        if (contrast(base, _bg) < 4.5f && relLum(_bg) > relLum(base)) darkenUntilReadable(base, _bg, 4.5f) else base

    /**
     * If luminance throws, the fallback of 0.5 sits at the light/dark cutoff.
     */
    private fun relLum(c: Color): Float = try { c.luminance() } catch (_: Exception) { 0.5f }
    private fun contrast(a: Color, b: Color): Float {
        val la = relLum(a); val lb = relLum(b)
        // This is the contrast ratio, from 1 to 21. White on black gives 1.05 / 0.05 = 21.
        return (maxOf(la, lb) + 0.05f) / (minOf(la, lb) + 0.05f)
    }

    private fun darkenUntilReadable(c: Color, bg: Color, min: Float = 4.5f): Color {
        var cc = c
        var i = 0
        // Each pass scales RGB by 0.9. Thirty passes reach about 0.042 of the start, and the
        // result may still miss min. Alpha is always reset to 1.
        while (contrast(cc, bg) < min && i < 30) {
            cc = Color(cc.red * 0.9f, cc.green * 0.9f, cc.blue * 0.9f, 1f)
            i++
        }
        return cc
    }

    /**
     * جهت (روشن/تیره) را از روشنی زمینه می‌گیرد و اگر زمینه روشن باشد، متن، رنگ تأکید
     * و حباب‌ها را برای خوانایی تنظیم می‌کند.
     */
    private fun adaptContrast() {
        // The light/dark direction comes only from background luminance. isLight changes nowhere
        // else.
        _isLight = relLum(_bg) > 0.5f
        if (_isLight) {
            // متن: حداقل کنتراست روی زمینهٔ روشن.
            if (contrast(_textPrimary, _bg) < 4.5f) _textPrimary = MojPrimitive.lightInk
            if (contrast(_textSecondary, _bg) < 4.5f) _textSecondary = MojPrimitive.lightInkSoft
            // Tertiary text needs only 3:1, while primary and secondary need 4.5:1.
            if (contrast(_textTertiary, _bg) < 3f) _textTertiary = MojPrimitive.lightInkFaint
            // تأکید را تا حد خوانایی تیره کن.
            _ember = darkenUntilReadable(_ember, _bg, 4.5f)
            _emberDeep = darkenUntilReadable(_emberDeep, _bg, 4.5f)
            // حباب‌های بسیار تیره را با نسخهٔ روشن جایگزین کن.
            if (relLum(_bubbleMe) < 0.35f) _bubbleMe = MojPrimitive.lightBubbleMe
            if (relLum(_bubbleThem) < 0.35f) _bubbleThem = MojPrimitive.lightBubbleThem
        }
    }

    fun parseHex(raw: String?): Color? {
        if (raw == null) return null
        var h = raw.trim().removePrefix("#")
        // Three-digit shorthand doubles each digit, so "abc" becomes "aabbcc". Other lengths stay
        // as they are and return null below.
        if (h.length == 3) h = h.map { "$it$it" }.joinToString("")
        return try {
            when (h.length) {
                // Six digits get full opacity, so "1A2B3C" becomes 0xFF1A2B3C; toLong then toInt
                // keeps the low 32 bits.
                6 -> Color((0xFF000000.toInt() or h.toLong(16).toInt()))
                // Eight digits are read with alpha first. Non-hex text throws and is caught below
                // as null.
                8 -> Color(h.toLong(16).toInt())   // AARRGGBB
                else -> null
            }
        } catch (_: Exception) { null }
    }
}
