// Stand-in for the Moj app's backend server, which is not part of this project.
// One Session holds everything the stand-in knows about one X-Session-ID, plus shared helpers.
package mojstub

import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/** The stand-in's fixed numbers. Every balance change below is computed from these. */
object Rules {
    const val START_BALANCE = 100
    const val CHAT_COST = 1
    const val IMAGE_COST = 3
    const val DRAW_COST = 5
    const val WAKE_COST = 40
    const val DAILY_BONUS = 10
    const val SECONDS_PER_DROP = 3600
    const val BIRANGH_MESSAGES = 3
    const val LOW_THRESHOLD = 30
    const val TRANSFER_MIN = 1
    const val TRANSFER_MAX = 500
    const val BOND_STEP = 5
    const val BOND_PER_LEVEL = 20
    const val LEVEL_REWARD = 10
    const val REFERRER_REWARD = 30
    const val REFEREE_REWARD = 15
    const val GIFT_DAYS = 7L
    val quests = listOf(
        QuestDef("chat_3", "سه پیام بفرست", 3, 10),
        QuestDef("chat_10", "ده پیام بفرست", 10, 30),
    )
    val costs = linkedMapOf("chat" to CHAT_COST, "image" to IMAGE_COST, "draw" to DRAW_COST, "wake" to WAKE_COST)
    val moods = linkedMapOf("calm" to "آرام", "happy" to "شاد", "sad" to "غمگین", "angry" to "برآشفته", "curious" to "کنجکاو")
}

class QuestDef(val key: String, val title: String, val target: Int, val reward: Int)

class Session internal constructor(val id: String, val userId: String, val soulKey: String) {
    val createdAt = System.currentTimeMillis()
    var companionName = "همدم"
    var tagline = ""
    var userName = ""
    var onboarded = false
    var avatarUrl = "/media/guide_avatar.png"
    var avatarKind = "none"
    val avatarMoods = LinkedHashMap<String, String>()
    var level = 1
    var bond = 0
    var mood = "calm"
    var balance = Rules.START_BALANCE
    var lifetimeEarned = 0
    var lifetimeSpent = 0
    var burned = 0
    var biranghUsed = 0
    /** Set when the free messages and the drops run out; only a paid wake clears it. */
    var asleep = false
    var chatCount = 0
    var bonusDay = ""
    val claimedQuests = HashSet<String>()
    val ledger = ArrayList<JSONObject>()
    val messages = ArrayList<JSONObject>()
    val ilog = ArrayList<JSONObject>()
    val gallery = ArrayList<JSONObject>()
    val chapters = ArrayList<JSONObject>()
    val memories = ArrayList<String>()
    val skills = LinkedHashSet<String>()
    var pendingAlarm = ""
    val proactive = ArrayDeque<String>()
    var proactiveAt = 0
    var themeId = "golden_night"
    var voice = JSONObject()
    var identity = JSONObject()
    var lastImageData: String? = null
    val readIds = HashSet<Int>()
    // sign-in
    var username = ""
    var password = ""
    var question = ""
    var answer = ""
    var rescueCode = ""
    var phone = ""
    var recoveryCode = ""
    var referredBy: String? = null
    var invited = 0
    var referralEarned = 0

    val userMessages get() = messages.count { it.optString("role") == "user" }

    /** Every balance change goes through here, so the ledger always matches the balance. */
    fun move(delta: Int, reason: String) {
        balance += delta
        if (delta > 0) lifetimeEarned += delta else lifetimeSpent -= delta
        ledger += obj("delta" to delta, "kind" to if (delta > 0) "earn" else "spend", "reason" to reason,
            "balance_after" to balance, "created_at" to now())
    }

    /** One drop burns per SECONDS_PER_DROP since the session began; an empty purse burns nothing. */
    fun burn() {
        val due = ((System.currentTimeMillis() - createdAt) / 1000 / Rules.SECONDS_PER_DROP).toInt()
        while (burned < due) { burned++; if (balance > 0) move(-1, "burn") }
    }

    fun chapter(kind: String, title: String, body: String, mediaUrl: String = "") {
        chapters += obj("kind" to kind, "title" to title, "body" to body, "date" to now(), "media_url" to mediaUrl)
    }

    fun quests() = Rules.quests.map { q ->
        val progress = minOf(chatCount, q.target)
        obj("key" to q.key, "title" to q.title, "progress" to progress, "target" to q.target, "reward" to q.reward,
            "claimed" to (q.key in claimedQuests), "complete" to (progress >= q.target))
    }

    fun stateJson() = obj(
        "is_onboarded" to if (onboarded) 1 else 0,
        "initial_options" to if (onboarded) emptyList() else listOf("بیدار شو",
            if (userName.isBlank()) "سلام!" else "سلام، من $userName هستم", "تو کی هستی؟"),
        "avatar_url" to avatarUrl, "avatar_moods" to avatarMoods,
        "companion_name" to companionName, "name" to companionName,
        "tagline" to tagline.ifBlank { if (onboarded) "همدم زیستمند" else "دروازه‌بانِ دریا" },
        "level" to level, "bond_score" to bond, "mood" to Rules.moods[mood], "current_mood" to mood,
        "soul_key" to soulKey, "soul_data" to obj("skills" to skills.toList(), "memories_count" to memories.size),
        "memories_count" to memories.size, "pending_alarm" to pendingAlarm,
        "user_id" to userId, "user_name" to userName,
    )

    fun economyJson() = obj(
        "balance" to balance, "lifetime_spent" to lifetimeSpent, "lifetime_earned" to lifetimeEarned,
        "daily_bonus_claimed" to (bonusDay == LocalDate.now().toString()), "costs" to Rules.costs,
        "quests" to quests(), "ledger" to ledger.reversed(),
    )
}

// ── JSON and text helpers ─────────────────────────────────

class Fail(val status: Int, val body: JSONObject) : Exception(body.toString())

/** An error answer {ok:false, detail}. */
fun fail(status: Int, detail: String): Nothing = throw Fail(status, obj("ok" to false, "detail" to detail))

/** A refused drop action {ok:false, message}; dropPost reads the body whatever the status. */
fun refuse(message: String): Nothing = throw Fail(400, obj("ok" to false, "message" to message))

/** Lists and maps become JSONArray/JSONObject here, since Android's org.json does not convert them. */
fun json(v: Any?): Any? = when (v) {
    is List<*> -> JSONArray().also { a -> v.forEach { a.put(json(it)) } }
    is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), json(x)) } }
    else -> v
}

fun obj(vararg kv: Pair<String, Any?>) = JSONObject().also { o -> kv.forEach { (k, v) -> o.put(k, json(v)) } }

private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
fun now(): String = LocalDateTime.now().format(stamp)

fun code(n: Int, alphabet: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") = (1..n).map { alphabet.random() }.joinToString("")

fun snip(t: String, n: Int = 40) = t.replace('\n', ' ').trim().let { if (it.length > n) it.take(n) + "…" else it }

/** Persian and Arabic-Indic digits to ASCII, so times and codes parse either way. */
fun latinDigits(t: String) = t.map { c ->
    when (c) { in '۰'..'۹' -> '0' + (c - '۰'); in '٠'..'٩' -> '0' + (c - '٠'); else -> c }
}.joinToString("")

fun JSONObject.str(k: String) = optString(k, "").trim()

// ── Generated media: real bytes whose shape follows the input ──

object Media {
    /** 8 kHz, 8-bit mono PCM tone. */
    fun wav(seconds: Double, freq: Double): ByteArray {
        val rate = 8000
        val n = (seconds * rate).toInt().coerceAtLeast(rate / 10)
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(n)
        for (i in 0 until n) b.put((128 + 50 * sin(2 * PI * freq * i / rate)).toInt().toByte())
        return b.array()
    }

    /** A 64×64 gradient PNG whose colours come from the seed text. */
    fun png(seed: String): ByteArray {
        val h = seed.hashCode()
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            paint = GradientPaint(0f, 0f, Color(h and 0xFFFFFF), 64f, 64f, Color((h ushr 8) xor 0x808080 and 0xFFFFFF))
            fillRect(0, 0, 64, 64); dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** A minimal valid binary glTF (GLB 2.0) naming the image it was made from. */
    fun glb(source: String): ByteArray {
        var text = obj("asset" to obj("version" to "2.0", "generator" to "moj-stub", "extras" to obj("source" to source))).toString()
        while (text.toByteArray().size % 4 != 0) text += " "
        val chunk = text.toByteArray()
        return ByteBuffer.allocate(20 + chunk.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x46546C67).putInt(2).putInt(20 + chunk.size).putInt(chunk.size).putInt(0x4E4F534A).put(chunk).array()
    }
}
