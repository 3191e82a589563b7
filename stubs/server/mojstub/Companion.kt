// Stand-in for the Moj app's backend server, which is not part of this project.
// The session, the companion and the chat stream. The companion's words are a plain stand-in for a
// language model: each reply is built from the user's own message by the rules in chatEvents.
package mojstub

import java.time.LocalTime
import java.util.Base64
import org.json.JSONObject

private val music = Regex("(?:آهنگ|ترانه|\\bsong|\\bplay)\\s+(.+)", RegexOption.IGNORE_CASE)
private val musicFiller = setOf("رو", "را", "برام", "بذار", "بزار", "پخش", "کن", "بزن", "لطفا", "لطفاً", "please", "me", "for")
private val reminder = listOf("یادم بنداز", "یادآوری", "یادآور", "remind", "alarm")
private val clock = Regex("(?:ساعت|\\bat)\\s*(\\d{1,2})(?:\\s*[:٫]\\s*(\\d{2}))?|(\\d{1,2}):(\\d{2})", RegexOption.IGNORE_CASE)
private val evening = listOf("pm", "عصر", "شب", "بعدازظهر", "بعد از ظهر")
private val draw = Regex("نقاشی|بکش|عکس بساز|تصویر بساز|draw", RegexOption.IGNORE_CASE)
private val rename = Regex("(?:اسمت (?:رو|را) (?:بذار|بگذار)|call you|your name is)\\s+([^\\s.!?؟،,]+)", RegexOption.IGNORE_CASE)
private val sentences = Regex("[.!?؟\\n]+")
private val moodWords = listOf(
    "happy" to listOf("خوشحال", "شاد", "عالی", "happy", "great", "😊", "❤"),
    "sad" to listOf("غمگین", "ناراحت", "خسته", "دلتنگ", "sad", "tired"),
    "angry" to listOf("عصبانی", "کلافه", "angry"),
)
private val emotions = mapOf("calm" to "neutral", "happy" to "joy", "sad" to "sadness", "angry" to "anger", "curious" to "curiosity")

/** Strips a data: URL prefix and decodes base64; anything undecodable gives no bytes. */
internal fun b64(data: String): ByteArray =
    runCatching { Base64.getMimeDecoder().decode(data.substringAfter("base64,")) }.getOrDefault(ByteArray(0))

internal fun MojStubServer.companionRoutes() {
    get("/api/session/state") { s.stateJson() }
    get("/api/session/messages") { json(s.messages)!! }
    get("/api/session/ilog") { json(s.ilog)!! }
    get("/api/session/gallery") { json(s.gallery.reversed())!! }
    post("/api/session/gallery/delete") {
        val id = body.optInt("item_id", -1)
        if (!s.gallery.removeIf { it.optInt("id") == id }) fail(404, "این اثر پیدا نشد")
        obj("ok" to true)
    }
    get("/api/session/constellation") {
        val memories = s.memories.mapIndexed { i, m ->
            val words = m.split(Regex("\\s+"))
            obj("id" to "m$i", "label" to words.take(3).joinToString(" "), "full_text" to m, "type" to "memory",
                "size" to 8 + minOf(words.size, 12))
        }
        val skills = s.skills.mapIndexed { i, k -> obj("id" to "s$i", "label" to k, "full_text" to k, "type" to "skill", "size" to 12) }
        obj("nodes" to memories + skills)
    }
    get("/api/session/biography") {
        val days = (System.currentTimeMillis() - s.createdAt) / 86_400_000 + 1
        obj("name" to s.companionName, "stats" to obj("days" to days, "messages" to s.userMessages, "memories" to s.memories.size,
            "creations" to s.gallery.size, "bond" to s.bond, "level" to s.level), "chapters" to s.chapters)
    }
    post("/api/session/ensure-moods") { ensureMoods(s); obj("ok" to true, "moods" to s.avatarMoods.size) }
    post("/api/session/rhythm-event") {
        val event = str("event")
        // A proactive message comes from the test queue, or once per conversation turn when the
        // app opens after the user has chatted.
        val text = s.proactive.removeFirstOrNull() ?: if (event.startsWith("app_open") && s.userMessages > s.proactiveAt) {
            val last = s.messages.last { it.optString("role") == "user" }.optString("content")
            "دوباره اومدی ${s.userName.ifBlank { "دوست من" }}! هنوز به «${snip(last, 30)}» فکر می‌کنم."
        } else null
        if (text == null) obj("action" to "none") else {
            s.proactiveAt = s.userMessages
            addMessage(s, "assistant", text)
            obj("action" to "new_message", "event" to event)
        }
    }
    post("/api/session/update-voice") {
        val gender = str("gender").ifEmpty { fail(400, "جنسیت صدا خالی است") }
        s.voice = obj("gender" to gender, "speed" to body.optInt("speed", 0).coerceIn(-50, 50), "voice_name" to str("voice_name"))
        obj("ok" to true)
    }
    post("/api/session/recover") {
        val key = str("soul_key")
        val found = sessions.values.firstOrNull { key.isNotEmpty() && (it.soulKey == key || it.id == key) } ?: fail(404, "کلید روح پیدا نشد")
        obj("ok" to true, "session_id" to found.id)
    }
    post("/api/alarm/ack") { val had = s.pendingAlarm.isNotEmpty(); s.pendingAlarm = ""; obj("ok" to true, "cleared" to had) }
    post("/api/companion/opening") {
        val greet = when (LocalTime.now().hour) { in 5..11 -> "صبح بخیر"; in 12..17 -> "روزت بخیر"; else -> "شب بخیر" }
        val ask = when (str("tone").ifBlank { s.identity.str("companion_tone") }) {
            "playful" -> "آماده‌ی یک ماجرای تازه‌ای؟"
            "calm" -> "یک نفس عمیق بکش؛ امروز چطور گذشت؟"
            else -> "امروز چه خبر؟"
        }
        val last = s.messages.lastOrNull { it.optString("role") == "user" }?.optString("content")
        val recall = if (last == null) "" else " هنوز به «${snip(last, 30)}» فکر می‌کنم."
        obj("ok" to true, "text" to "$greet ${s.userName.ifBlank { "دوست من" }}! من ${s.companionName} هستم.$recall $ask",
            "kind" to s.avatarKind)
    }
    post("/api/profile/identity") {
        val user = str("user_name")
        val companion = str("companion_name")
        if (user.isEmpty() && companion.isEmpty()) fail(400, "نام‌ها خالی است")
        s.identity = body
        if (user.isNotEmpty()) s.userName = user
        if (companion.isNotEmpty()) s.companionName = companion
        if (str("avatar_kind").isNotEmpty()) s.avatarKind = str("avatar_kind")
        val photo = b64(str("photo_b64"))
        s.avatarMoods.clear()
        ensureMoods(s)
        s.avatarUrl = if (photo.isNotEmpty()) putMedia("photo_${s.userId}_${nextId()}.jpg", "image/jpeg", photo) else s.avatarMoods.getValue("calm")
        if (!s.onboarded) s.chapter("identity", "نام‌گذاری", "${s.userName.ifBlank { "همراهش" }} او را ${s.companionName} نامید.")
        s.onboarded = true
        obj("ok" to true, "avatar_url" to s.avatarUrl)
    }
    post("/api/avatar/generate_3d") {
        val image = str("image_url").ifEmpty { fail(400, "آدرس تصویر خالی است") }
        obj("ok" to true, "url" to putMedia("model_${image.hashCode().toUInt()}.glb", "model/gltf-binary", Media.glb(image)))
    }
    post("/api/chat/stream") { Events(chatEvents(s, body)) }
}

/** One avatar image per mood, seeded by the companion's name, for the moods not made yet. */
private fun MojStubServer.ensureMoods(s: Session) {
    for (m in Rules.moods.keys) s.avatarMoods.getOrPut(m) {
        putMedia("avatar_${s.userId}_${m}_${s.companionName.hashCode().toUInt()}.png", "image/png", Media.png(s.companionName + m))
    }
}

private fun MojStubServer.addMessage(s: Session, role: String, text: String, media: String = "", type: String = "",
                                     reply: JSONObject? = null) = obj(
    "id" to nextId().toString(), "role" to role, "content" to text, "media_url" to media, "media_type" to type,
    "created_at" to now(), "reply_to_id" to reply?.str("reply_to_id"), "reply_to_text" to reply?.str("reply_to_text"),
    "reply_to_sender" to reply?.str("reply_to_sender"),
).also { s.messages += it }

private fun ev(type: String, vararg kv: Pair<String, Any?>) = obj("type" to type, *kv)

/**
 * The reply rules, all read from the message itself:
 * - two or more sentences, or a question mark → a second bubble after `[SPLIT]`
 * - a reminder word (یادم بنداز, یادآوری, remind, alarm) with a time (8:30, ساعت ۸) → `alarm`
 * - آهنگ/ترانه/song/play followed by a title → music media `music://<title>`
 * - نقاشی/بکش/draw → a generated image, also added to the gallery
 * - صدا/voice → a `voice` event and voice_url
 * - تم/theme with a palette id or name → theme_changed_to
 * - «اسمت رو بذار X» / "call you X" → new_name
 * - بیدار/wake while not onboarded → `awakened`
 * Each message costs drops and raises bond by BOND_STEP; every BOND_PER_LEVEL bond is a level.
 */
internal fun MojStubServer.chatEvents(s: Session, body: JSONObject): List<JSONObject> {
    val text = body.str("message")
    val image = body.str("image_data")
    val low = latinDigits(text).lowercase()
    val out = mutableListOf(ev("status", "content" to "در حال فکر کردن..."))
    val userImage = if (image.isEmpty()) "" else {
        s.lastImageData = image
        putMedia("upload_${nextId()}.jpg", "image/jpeg", b64(image)).also {
            s.gallery += obj("id" to nextId(), "media_url" to it, "media_type" to "image", "title" to snip(text.ifEmpty { "عکس تو" }), "created_at" to now())
        }
    }
    addMessage(s, "user", text, userImage, if (userImage.isEmpty()) "" else "image", body)
    val name = s.userName.ifBlank { "دوست من" }

    if (!s.onboarded && ("بیدار" in low || "wake" in low)) {
        s.onboarded = true
        if (s.avatarMoods.isEmpty()) ensureMoods(s)
        s.avatarUrl = s.avatarMoods.getValue("calm")
        val speech = "من ${s.companionName} هستم و با «${snip(text, 30)}» بیدار شدم، $name."
        val voice = putMedia("voice_${nextId()}.wav", "audio/wav", Media.wav(0.5 + speech.length * 0.06, 330.0))
        val follow = listOf("تو کی هستی؟", "از خودت بگو", "با هم چه کنیم؟")
        addMessage(s, "assistant", speech, s.avatarUrl, "image")
        s.chapter("awakening", "بیداری", speech)
        s.ilog += obj("created_at" to now(), "content" to "با صدای $name بیدار شدم.", "mood" to Rules.moods["calm"])
        out += ev("awakened", "name" to s.companionName, "tagline" to "همدم زیستمند", "avatar_url" to s.avatarUrl,
            "voice_url" to voice, "speech" to speech, "follow_ups" to follow)
        out += ev("done", "options" to follow, "is_onboarded" to 1, "clean_text" to speech, "avatar_url" to s.avatarUrl,
            "voice_url" to voice, "token_balance" to s.balance, "level" to s.level, "bond_score" to s.bond)
        return out
    }

    val drawing = draw.containsMatchIn(low)
    val cost = Rules.CHAT_COST + (if (image.isNotEmpty()) Rules.IMAGE_COST else 0) + (if (drawing) Rules.DRAW_COST else 0)
    when {
        !s.asleep && s.balance >= cost -> s.move(-cost, "chat")
        !s.asleep && s.biranghUsed < Rules.BIRANGH_MESSAGES -> s.biranghUsed++
        else -> {
            s.asleep = true
            val reply = "قطره‌هایم تمام شده، $name. با هدیه یا بیدارباش دوباره جان می‌گیرم."
            addMessage(s, "assistant", reply)
            out += ev("delta", "content" to reply)
            out += ev("done", "options" to listOf("کیسه"), "is_onboarded" to if (s.onboarded) 1 else 0, "clean_text" to reply,
                "token_balance" to s.balance, "level" to s.level, "bond_score" to s.bond)
            return out
        }
    }
    s.chatCount++
    s.skills += "گفتگو"
    if (text.split(Regex("\\s+")).size >= 4) s.memories += text

    val question = '?' in text || '؟' in text
    s.mood = moodWords.firstOrNull { (_, words) -> words.any { it in low } }?.first ?: if (question) "curious" else "calm"
    val first = when (s.mood) {
        "happy" -> "چه خوب، $name! از «${snip(text)}» خوشحال شدم."
        "sad" -> "کنارتم، $name. «${snip(text)}» سنگین به نظر می‌رسد."
        "angry" -> "حق داری کلافه باشی، $name. درباره‌ی «${snip(text)}» با هم آرام فکر کنیم."
        else -> "شنیدم $name: «${snip(text)}»."
    }
    val extras = mutableListOf<String>()
    var mediaUrl = ""
    var mediaType = ""
    if (image.isNotEmpty()) extras += "عکست را دیدم (${b64(image).size / 1024} کیلوبایت)."

    var alarm: JSONObject? = null
    val time = clock.find(low)
    if (reminder.any { it in low } && time != null) {
        var hour = (time.groups[1] ?: time.groups[3])!!.value.toInt()
        val minute = (time.groups[2] ?: time.groups[4])?.value?.toInt() ?: 0
        if (hour < 12 && evening.any { it in low }) hour += 12
        if (hour in 0..23 && minute in 0..59) {
            alarm = obj("hour" to hour, "minute" to minute, "label" to snip(text, 50))
            s.pendingAlarm = alarm.toString()
            s.skills += "یادآوری"
            extras += "یادآور ساعت %02d:%02d را گذاشتم.".format(hour, minute)
        }
    }
    music.find(text)?.groupValues?.get(1)?.split(Regex("\\s+"))?.filter { it.isNotBlank() && it.lowercase() !in musicFiller }
        ?.take(5)?.joinToString(" ")?.trim('.', '!', '؟', '?')?.takeIf { it.isNotBlank() }?.let { title ->
            mediaUrl = "music://$title"; mediaType = "music"
            s.skills += "موسیقی"
            extras += "آهنگ «$title» را برایت می‌گذارم."
        }
    if (drawing) {
        mediaUrl = putMedia("art_${nextId()}.png", "image/png", Media.png(text)); mediaType = "image"
        s.gallery += obj("id" to nextId(), "media_url" to mediaUrl, "media_type" to "image", "title" to snip(text), "created_at" to now())
        s.chapter("creation", "آفرینش", snip(text, 80), mediaUrl)
        s.skills += "نقاشی"
        extras += "این را برایت کشیدم."
    }
    val newName = rename.find(text)?.groupValues?.get(1)
    if (newName != null) { s.companionName = newName; extras += "از این به بعد $newName هستم." }
    val theme = if ("تم" in low || "theme" in low) palettes.firstOrNull { it.str("id") in low || it.str("name") in text } else null
    if (theme != null) { s.themeId = theme.str("id"); extras += "تم «${theme.str("name")}» را گذاشتم." }

    val parts = text.split(sentences).map { it.trim() }.filter { it.isNotEmpty() }
    val second = when {
        question -> "درباره‌ی «${snip(parts.lastOrNull() ?: text, 30)}» فکر می‌کنم؛ تو خودت چه فکر می‌کنی؟"
        parts.size >= 2 -> "و درباره‌ی «${snip(parts[1], 30)}» هم بیشتر بگو."
        else -> null
    }
    val head = (listOf(first) + extras).joinToString(" ")
    val reply = if (second == null) head else "$head[SPLIT]$second"
    reply.split(" ").chunked(3).forEachIndexed { i, words ->
        out += ev("delta", "content" to (if (i == 0) "" else " ") + words.joinToString(" "))
    }
    if (second == null) addMessage(s, "assistant", head, mediaUrl, mediaType)
    else { addMessage(s, "assistant", head); addMessage(s, "assistant", second, mediaUrl, mediaType) }
    if (drawing) out += ev("status", "content" to "در حال ساخت عکس...")

    val oldLevel = s.level
    s.bond += Rules.BOND_STEP
    s.level = 1 + s.bond / Rules.BOND_PER_LEVEL
    val levelUp = if (s.level > oldLevel) {
        val reward = Rules.LEVEL_REWARD * s.level
        s.move(reward, "level_up")
        s.chapter("level", "سطح ${s.level}", "پیوند ما به سطح ${s.level} رسید.")
        obj("old_level" to oldLevel, "new_level" to s.level, "reward" to reward)
    } else null
    s.ilog += obj("created_at" to now(), "content" to "$name از «${snip(text, 30)}» گفت.", "mood" to Rules.moods[s.mood])

    val avatar = s.avatarMoods[s.mood].orEmpty()
    out += ev("mood", "mood" to s.mood, "avatar_url" to avatar)
    out += ev("emotion", "emotion" to emotions[s.mood])
    val voiceUrl = if ("صدا" in low || "voice" in low) {
        putMedia("voice_${nextId()}.wav", "audio/wav", Media.wav(0.5 + reply.length * 0.06, 220.0)).also { out += ev("voice", "url" to it) }
    } else ""
    val topic = parts.firstOrNull()?.split(" ")?.firstOrNull().orEmpty()
    val options = if (question) listOf("بیشتر توضیح بده", "مثال بزن") else listOf("ادامه بده", "درباره‌ی «$topic» بیشتر بگو")
    out += ev("done", "options" to options, "is_onboarded" to if (s.onboarded) 1 else 0,
        "clean_text" to reply.replace("[SPLIT]", "\n"), "media_url" to mediaUrl, "media_type" to mediaType,
        "avatar_url" to s.avatarUrl, "voice_url" to voiceUrl, "token_balance" to s.balance,
        "theme_changed_to" to theme?.str("id").orEmpty(), "new_name" to newName, "level" to s.level, "bond_score" to s.bond,
        "level_up" to levelUp, "alarm" to alarm)
    return out
}
