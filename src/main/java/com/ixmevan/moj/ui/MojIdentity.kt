/*
 * Keeps the user's and companion's identity as Compose snapshot state, stores it in private
 * SharedPreferences, and keeps the chosen photo as a copy in app files. restore loads the
 * preferences and the avatar file into state. persist and saveIdentity write state and
 * preferences, and copy the photo through saveAvatar. clear wipes the file, the preferences and
 * the state. Setters are private, so state changes only through these methods.
 */
package com.ixmevan.moj.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * هویت کاربر و همدم.
 */
object MojIdentity {
    private const val PREFS = "moj_identity"
    private const val KEY_USER = "user"
    private const val KEY_COMPANION = "companion"
    private const val KEY_TONE = "companion_tone"
    private const val KEY_DONE = "journey_done"
    private const val KEY_AVATAR_KIND = "avatar_kind"
    private const val AVATAR_FILE = "avatar.jpg"

    var userName by mutableStateOf("")
        private set
    var companionName by mutableStateOf("")
        private set
    var avatarUri by mutableStateOf<Uri?>(null)
        private set
    var avatarVersion by mutableStateOf(0)
        private set
    var avatarKind by mutableStateOf("none")
        private set
    var companionTone by mutableStateOf("آرام و عمیق")
        private set
    var journeyDone by mutableStateOf(false)
        private set

    private fun avatarFile(ctx: Context): File = File(ctx.filesDir, AVATAR_FILE)

    /**
     * Returns the new versioned file Uri. It returns null if the source cannot be opened, no bytes
     * are copied, the rename fails or anything throws; then avatarUri and avatarVersion stay
     * unchanged.
     */
    fun saveAvatar(ctx: Context, photo: Uri): Uri? = runCatching {
        val f = avatarFile(ctx)
        // عکس همین حالا در فایل آواتار است؛ فقط نسخه را بالا ببر تا دوباره بارگذاری شود.
        if (photo.toString().startsWith("file://${f.absolutePath}")) {
            avatarVersion += 1
            val fixed = Uri.parse("file://${f.absolutePath}?v=$avatarVersion")
            avatarUri = fixed
            return@runCatching fixed
        }
        // The photo is copied beside the avatar first and takes its place only when whole, so a
        // read that fails partway keeps the previous avatar.
        val part = File(ctx.filesDir, "$AVATAR_FILE.part")
        val copied = ctx.contentResolver.openInputStream(photo)?.use { input ->
            part.outputStream().use { output -> input.copyTo(output) }
        }
        if (copied == null || copied <= 0L || !part.renameTo(f)) return@runCatching null
        avatarVersion += 1
        val fixed = Uri.parse("file://${f.absolutePath}?v=$avatarVersion")
        avatarUri = fixed
        // عکس انتخاب‌شده = عکس واقعی
        avatarKind = "real"
        fixed
    }.getOrNull()

    /**
     * Missing keys fall back to empty names, the default tone and false; an avatar exists only if
     * the file is non-empty.
     */
    fun restore(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        userName = sp.getString(KEY_USER, "") ?: ""
        companionName = sp.getString(KEY_COMPANION, "") ?: ""
        companionTone = sp.getString(KEY_TONE, "آرام و عمیق") ?: "آرام و عمیق"
        val f = avatarFile(ctx)
        avatarUri = if (f.exists() && f.length() > 0) {
            avatarVersion += 1
            Uri.parse("file://${f.absolutePath}?v=$avatarVersion")
        } else null
        avatarKind = sp.getString(KEY_AVATAR_KIND, "") ?: ""
        // نوع ذخیره نشده: از وجود عکس نتیجه بگیر.
        if (avatarKind.isBlank()) {
            avatarKind = if (avatarUri != null) "real" else "none"
        }
        journeyDone = sp.getBoolean(KEY_DONE, false)
    }

    /**
     * An explicit kind wins; otherwise it is "real" with a photo and "none" without, e.g. kind " "
     * and a null photo gives "none". avatarUri is not stored, since restore derives it from the
     * file.
     */
    fun persist(
        ctx: Context,
        name: String,
        companion: String,
        photo: Uri?,
        tone: String = companionTone,
        kind: String = "",
        done: Boolean = true
    ) {
        userName = name.trim()
        companionName = companion.trim()
        companionTone = tone.trim().ifBlank { "آرام و عمیق" }
        avatarKind = kind.trim().ifBlank {
            when {
                photo != null -> "real"
                else -> "none"
            }
        }
        // The result is not checked, so preferences are written whether or not the copy succeeded.
        photo?.let { saveAvatar(ctx, it) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_USER, userName)
            .putString(KEY_COMPANION, companionName)
            .putString(KEY_TONE, companionTone)
            .putString(KEY_AVATAR_KIND, avatarKind)
            .putBoolean(KEY_DONE, done)
            .apply()
        journeyDone = done
    }

    /**
     * Every argument defaults to current state, so calling with only ctx re-saves everything, and
     * done becomes true through persist's default.
     */
    fun saveIdentity(
        ctx: Context,
        name: String = userName,
        companion: String = companionName,
        photo: Uri? = avatarUri,
        tone: String = companionTone,
        kind: String = avatarKind
    ) = persist(ctx, name, companion, photo, tone, kind)

    /**
     * Resets to the same values restore yields when nothing is stored.
     */
    fun clear(ctx: Context) {
        avatarFile(ctx).delete()
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        userName = ""
        companionName = ""
        companionTone = "آرام و عمیق"
        avatarUri = null
        avatarKind = "none"
        journeyDone = false
    }

    /**
     * In memory only: nothing is persisted or copied, and avatarKind is unchanged.
     */
    fun set(name: String, companion: String, photo: Uri?) {
        userName = name.trim()
        companionName = companion.trim()
        avatarUri = photo
    }

    /**
     * Blank input and the two generic names are ignored; with a null ctx only memory changes.
     */
    fun updateCompanionName(ctx: Context?, name: String) {
        val clean = name.trim()
        if (clean.isBlank() || clean == "همدم" || clean == "موجای") return
        companionName = clean
        ctx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()?.putString(KEY_COMPANION, companionName)?.apply()
    }

    /**
     * Input is normalized, e.g. " Flower " becomes "flower"; unknown kinds are ignored.
     */
    fun applyAvatarKind(kind: String) {
        val clean = kind.trim().lowercase()
        if (clean in setOf("real", "flower", "fake", "none")) {
            avatarKind = clean
        }
    }

    val hasPhoto: Boolean get() = avatarUri != null

    val avatarKindLabel: String
        get() = when (avatarKind) {
            "real" -> "عکس واقعی خودش"
            "flower" -> "گل یا منظره"
            "fake" -> "تصویری ساختگی و غیرواقعی"
            else -> "بی\u200cتصویر"
        }

    /**
     * A specific fallback wins over the stored name. With no stored name, the default fallback
     * returns "همدم", while a blank fallback or "موجای" returns "مهتاب".
     */
    fun displayCompanion(fallback: String = "همدم"): String {
        // جایگزین خاص (نه پیش‌فرض‌های عمومی) بر نام همدم مقدم است.
        if (fallback.isNotBlank() && fallback != "همدم" && fallback != "موجای") return fallback
        return companionName.ifBlank {
            if (fallback.isBlank() || fallback == "موجای") "مهتاب" else fallback
        }
    }

    fun displayUser(fallback: String): String =
        userName.ifBlank { fallback }
}
