package com.ixmevan.moj.ui

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixmevan.moj.data.MojApi
import com.ixmevan.moj.data.chooseTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object ThemePresets {
    val defaultPresets = listOf(
        ThemePreset(
            id = "golden_night",
            name = "شب طلایی",
            accentHex = "#F0B84A",
            bgHex = "#050506",
            bgSoftHex = "#0A0A0B",
            cardHex = "#141416",
            cardHighHex = "#1C1C1F",
            strokeHex = "#26262A",
            pillHex = "#EDEDED",
            pillTextHex = "#0A0A0A"
        ),
        ThemePreset(
            id = "deep_ocean",
            name = "اقیانوس عمیق",
            accentHex = "#4FC3F7",
            bgHex = "#03080F",
            bgSoftHex = "#061019",
            cardHex = "#0B1A28",
            cardHighHex = "#122436",
            strokeHex = "#1B3348",
            pillHex = "#E8F4FF",
            pillTextHex = "#03080F"
        ),
        ThemePreset(
            id = "rose_dusk",
            name = "رز صورتی",
            accentHex = "#E05285",
            bgHex = "#0D0709",
            bgSoftHex = "#150C10",
            cardHex = "#221219",
            cardHighHex = "#301A24",
            strokeHex = "#422533",
            pillHex = "#F7D6E0",
            pillTextHex = "#1A0910"
        ),
        ThemePreset(
            id = "cosmic_emerald",
            name = "زمرد درخشان",
            accentHex = "#2ECC71",
            bgHex = "#040B08",
            bgSoftHex = "#081510",
            cardHex = "#0E241B",
            cardHighHex = "#163428",
            strokeHex = "#1E4737",
            pillHex = "#D4F4DD",
            pillTextHex = "#051A10"
        ),
        ThemePreset(
            id = "mint_dawn",
            name = "سپیده نعنایی",
            accentHex = "#4DDBA4",
            bgHex = "#040A08",
            bgSoftHex = "#08120E",
            cardHex = "#0D1C16",
            cardHighHex = "#14291F",
            strokeHex = "#1D3A2C",
            pillHex = "#E0FFF2",
            pillTextHex = "#040A08"
        ),
        ThemePreset(
            id = "warm_mocha",
            name = "موکای گرم",
            accentHex = "#D4A373",
            bgHex = "#0C0A09",
            bgSoftHex = "#171412",
            cardHex = "#241F1C",
            cardHighHex = "#332C28",
            strokeHex = "#453C36",
            pillHex = "#EFE9E2",
            pillTextHex = "#1C1510"
        ),
        ThemePreset(
            id = "midnight_ocean",
            name = "اقیانوس نیمه\u200cشب",
            accentHex = "#38BDF8",
            bgHex = "#030811",
            bgSoftHex = "#061021",
            cardHex = "#0B1D38",
            cardHighHex = "#112C52",
            strokeHex = "#1A3E70",
            pillHex = "#CCE0FF",
            pillTextHex = "#03142B"
        ),
        ThemePreset(
            id = "soft_cyberpunk",
            name = "سایبر پانک",
            accentHex = "#C084FC",
            bgHex = "#0A0412",
            bgSoftHex = "#130A21",
            cardHex = "#211238",
            cardHighHex = "#301B52",
            strokeHex = "#452773",
            pillHex = "#E9D5FF",
            pillTextHex = "#18062B"
        ),
        ThemePreset(
            id = "desert_sand",
            name = "شن صحرا",
            accentHex = "#EAB308",
            bgHex = "#0D0C09",
            bgSoftHex = "#171510",
            cardHex = "#242019",
            cardHighHex = "#332F26",
            strokeHex = "#453F33",
            pillHex = "#F4EFE6",
            pillTextHex = "#1C1910"
        ),
        ThemePreset(
            id = "lavender_mist",
            name = "اسطوخدوس",
            accentHex = "#A78BFA",
            bgHex = "#08070C",
            bgSoftHex = "#100F17",
            cardHex = "#1B1926",
            cardHighHex = "#272537",
            strokeHex = "#38354D",
            pillHex = "#EDE9FE",
            pillTextHex = "#131021"
        )
    )

    /**
     * Held as Compose state, so readers recompose when these change.
     */
    var list by mutableStateOf(defaultPresets)
    var currentMode by mutableStateOf(ThemeMode.SYSTEM)
    var currentThemeId by mutableStateOf("golden_night")
    var lastKnownSystemDark by mutableStateOf(true)

    fun init(context: Context) {
        val prefs = context.getSharedPreferences("moj_theme_prefs", Context.MODE_PRIVATE)
        // A missing key leaves the current mode. An unknown stored name falls back to SYSTEM.
        prefs.getString("theme_mode", null)?.let { savedMode ->
            currentMode = try { ThemeMode.valueOf(savedMode) } catch (e: Exception) { ThemeMode.SYSTEM }
        }
        prefs.getString("theme_id", null)?.let { savedId -> currentThemeId = savedId }
    }

    /**
     * Used as the system-dark value when no context is available.
     */
    fun setSystemDark(v: Boolean) { lastKnownSystemDark = v }

    /** Safely resolves whether the device is currently in dark mode. */
    private fun systemDarkFromContext(context: Context?): Boolean =
        context?.resources?.configuration?.uiMode?.let { uiMode ->
            (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        } ?: lastKnownSystemDark

    fun updateFromBackend(jsonArray: JSONArray) {
        val parsed = mutableListOf<ThemePreset>()
        for (i in 0 until jsonArray.length()) {
            // Entries that are not JSON objects are skipped.
            val obj = jsonArray.optJSONObject(i) ?: continue
            val id = obj.optString("id")
            // optString returns "" for a missing id, so entries without an id are dropped.
            if (id.isBlank()) continue
            parsed.add(
                ThemePreset(
                    id = id,
                    name = obj.optString("name", id),
                    accentHex = obj.optString("accent", "#F0B84A"),
                    bgHex = obj.optString("bg", "#050506"),
                    bgSoftHex = obj.optString("bg_soft", obj.optString("bg", "#050506")),
                    cardHex = obj.optString("card", "#141416"),
                    cardHighHex = obj.optString("card_high", "#1C1C1F"),
                    strokeHex = obj.optString("stroke", "#26262A"),
                    pillHex = obj.optString("pill", "#EDEDED"),
                    pillTextHex = obj.optString("pill_text", "#0A0A0A")
                )
            )
        }
        // An empty or fully invalid payload keeps the current list.
        if (parsed.isNotEmpty()) {
            list = parsed
        }
    }

    fun applyFromBackendJson(t: JSONObject, context: Context? = null) {
        // Reloads the saved mode and theme id first, so the blank-id fallback below uses the
        // stored value.
        context?.let { init(it) }
        val id = t.optString("id")
        // Ids found in the current list win, and the JSON colours are then ignored. A blank id
        // falls back to the stored theme id, but the colours still come from this object.
        val preset = list.firstOrNull { it.id == id } ?: ThemePreset(
            id = id.ifBlank { currentThemeId },
            name = t.optString("name", "پالت"),
            accentHex = t.optString("accent", "#F0B84A"),
            bgHex = t.optString("bg", "#050506"),
            bgSoftHex = t.optString("bg_soft", "#0A0A0B"),
            cardHex = t.optString("card", "#141416"),
            cardHighHex = t.optString("card_high", "#1C1C1F"),
            strokeHex = t.optString("stroke", "#26262A"),
            pillHex = t.optString("pill", "#EDEDED"),
            pillTextHex = t.optString("pill_text", "#0A0A0A")
        )
        // Without a context, the previous system-dark value is kept rather than reset.
        lastKnownSystemDark = systemDarkFromContext(context)
        applyTheme(preset, isSystemDark = lastKnownSystemDark)
    }

    fun setThemeMode(mode: ThemeMode, scope: CoroutineScope? = null, context: Context? = null) {
        currentMode = mode
        // The theme id is persisted only here, not in applyTheme. A preset picked without a later
        // mode change is not saved.
        context?.getSharedPreferences("moj_theme_prefs", Context.MODE_PRIVATE)
            ?.edit()
            ?.putString("theme_mode", mode.name)
            ?.putString("theme_id", currentThemeId)
            ?.apply()
        // `list[0]` relies on the list being non-empty. The defaults are non-empty, and
        // updateFromBackend only replaces the list with a non-empty result.
        val preset = list.find { it.id == currentThemeId } ?: list[0]
        applyTheme(preset, scope, lastKnownSystemDark)
    }

    fun applyTheme(
        preset: ThemePreset,
        scope: CoroutineScope? = null,
        isSystemDark: Boolean = true
    ) {
        // Set even for presets built on the fly that are not in the list.
        currentThemeId = preset.id
        // DARK is always dark and SYSTEM follows the device. Any other mode gets the light
        // palette.
        val isDark = currentMode == ThemeMode.DARK || (currentMode == ThemeMode.SYSTEM && isSystemDark)
        
        if (isDark) {
            MojColors.applyTheme(
                bgHex = preset.bgHex,
                bgSoftHex = preset.bgSoftHex,
                cardHex = preset.cardHex,
                cardHighHex = preset.cardHighHex,
                strokeHex = preset.strokeHex,
                textHex = "#F7F7F8",
                textSecondaryHex = "#C9C9D1",
                textTertiaryHex = "#9E9EA6",
                pillHex = preset.pillHex,
                pillTextHex = preset.pillTextHex,
                accentHex = preset.accentHex,
                accentDeepHex = preset.accentHex,
                bubbleMeHex = "#1C1C1F",
                bubbleThemHex = "#141416"
            )
        } else {
            // Light palette per preset: background, soft surface, stroke
            val bgHex: String; val softHex: String; val strokeHex: String
            // Ids without a case here, such as backend-only presets, get the neutral grey light
            // palette.
            when (preset.id) {
                "golden_night" -> {
                    bgHex = "#FAF8F5"; softHex = "#F3EFEA"; strokeHex = "#E6DFC8"
                }
                "warm_mocha", "desert_sand" -> {
                    bgHex = "#FAF8F5"; softHex = "#F3EFE9"; strokeHex = "#E5DEC5"
                }
                "deep_ocean", "midnight_ocean" -> {
                    bgHex = "#F4F8FA"; softHex = "#EBF2F7"; strokeHex = "#D2E2ED"
                }
                "rose_dusk" -> {
                    bgHex = "#FAF4F6"; softHex = "#F6EBF0"; strokeHex = "#EED7E1"
                }
                "mint_dawn", "cosmic_emerald" -> {
                    bgHex = "#F4FAF6"; softHex = "#EBF5EF"; strokeHex = "#D2EAD9"
                }
                "soft_cyberpunk", "lavender_mist" -> {
                    bgHex = "#F8F6FA"; softHex = "#F1EDF7"; strokeHex = "#DFD5ED"
                }
                else -> {
                    bgHex = "#F8F9FA"; softHex = "#F1F3F5"; strokeHex = "#DEE2E6"
                }
            }
            // The light palette keeps only the preset's accent. Card, pill and text colours are
            // fixed for every preset.
            MojColors.applyTheme(
                bgHex = bgHex,
                bgSoftHex = softHex,
                cardHex = "#FFFFFF",
                cardHighHex = softHex,
                strokeHex = strokeHex,
                textHex = "#0F172A",
                textSecondaryHex = "#334155",
                textTertiaryHex = "#64748B",
                pillHex = "#0F172A",
                pillTextHex = "#FFFFFF",
                accentHex = preset.accentHex,
                accentDeepHex = preset.accentHex,
                bubbleMeHex = "#FFFFFF",
                bubbleThemHex = softHex
            )
        }

        // Sync backend if scope present
        if (scope != null) {
            scope.launch(Dispatchers.IO) {
                // Failures are swallowed. The theme is already applied locally whether or not the
                // backend call succeeds.
                kotlin.runCatching { MojApi.chooseTheme(preset.id) }
            }
        }
    }
}
