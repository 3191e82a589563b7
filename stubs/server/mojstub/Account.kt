// Stand-in for the Moj app's backend server, which is not part of this project.
// Sign-in and recovery (this stand-in is also the SMS gateway: it hands back the OTP it made),
// plus voice, speech-to-text, music, theme, home layout and update checks.
package mojstub

import java.security.MessageDigest
import org.json.JSONObject

private fun hash(p: String) = MessageDigest.getInstance("SHA-256").digest(p.toByteArray()).joinToString("") { "%02x".format(it) }

// The app's forms ask for at least 4 characters; the server keeps the same rule.
private fun newPassword(p: String) = p.also { if (it.length < 4) fail(400, "رمز عبور باید دست‌کم ۴ نویسه باشد") }

internal val palettes: List<JSONObject> = listOf(
    obj("id" to "golden_night", "name" to "شب طلایی", "accent" to "#E8B04B", "bg" to "#07070A", "bg_soft" to "#0D0D12",
        "card" to "#15151B", "card_high" to "#1E1E26", "stroke" to "#2A2A33", "pill" to "#F2E6CC", "pill_text" to "#1A1408"),
    obj("id" to "deep_ocean", "name" to "اقیانوس", "accent" to "#4FB3E8", "bg" to "#04101A", "bg_soft" to "#081826",
        "card" to "#0E2133", "card_high" to "#152C42", "stroke" to "#1E3A55", "pill" to "#D6EEFA", "pill_text" to "#04101A"),
    obj("id" to "rose_dusk", "name" to "غروب سرخ", "accent" to "#E87A9A", "bg" to "#12070B", "bg_soft" to "#1A0C12",
        "card" to "#24111A", "card_high" to "#2E1722", "stroke" to "#3D2030", "pill" to "#FADDE6", "pill_text" to "#12070B"),
    obj("id" to "mint_dawn", "name" to "سپیده‌ی نعنایی", "accent" to "#5FD3A0", "bg" to "#05110C", "bg_soft" to "#0A1A13",
        "card" to "#10241A", "card_high" to "#172E22", "stroke" to "#1F3D2D", "pill" to "#D8F5E8", "pill_text" to "#05110C"),
)

internal fun MojStubServer.accountRoutes() {
    get("/api/account/me") { obj("linked" to s.recoveryCode.isNotEmpty()) }
    post("/api/account/claim") {
        if (s.recoveryCode.isNotEmpty()) throw Fail(409, obj("ok" to false, "error" to "already_linked"))
        var c: String
        do c = code(12) while (sessions.values.any { it.recoveryCode == c })
        s.recoveryCode = c
        obj("ok" to true, "code" to c)
    }
    post("/api/account/recover") {
        val c = str("code").uppercase().replace("-", "").replace(" ", "")
        if (c.length != 12) throw Fail(400, obj("ok" to false, "error" to "bad_code"))
        val found = sessions.values.firstOrNull { it.recoveryCode == c } ?: throw Fail(404, obj("ok" to false, "error" to "not_found"))
        obj("ok" to true, "session_id" to found.id, "name" to found.companionName)
    }

    get("/api/auth/status") {
        obj("is_registered" to s.username.isNotEmpty(), "has_phone" to s.phone.isNotEmpty(), "phone_number" to s.phone,
            "username" to s.username, "has_biometric" to false, "has_security_question" to s.question.isNotEmpty())
    }
    post("/api/auth/otp/send") {
        val mobile = latinDigits(str("mobile"))
        if (!Regex("09\\d{9}").matches(mobile)) fail(400, "شماره همراه نامعتبر است")
        val c = (1000..9999).random().toString()
        otps[mobile] = c to System.currentTimeMillis() + 180_000
        obj("ok" to true, "message" to "کد تایید فرستاده شد", "expires_in" to 180, "retry_after" to 60, "dev_code" to c)
    }
    post("/api/auth/otp/verify") {
        val mobile = latinDigits(str("mobile"))
        val (c, until) = otps[mobile] ?: fail(400, "ابتدا کد تایید را درخواست کنید")
        if (until < System.currentTimeMillis()) { otps.remove(mobile); fail(400, "کد تایید منقضی شده") }
        if (latinDigits(str("code")) != c) fail(400, "کد تایید اشتباه است")
        otps.remove(mobile)
        val bound = sessions.values.firstOrNull { it.phone == mobile }
        val current = sessionFor(header ?: str("session_id").ifEmpty { null })
        val target = bound ?: if (current.phone.isEmpty()) current else newSession()
        target.phone = mobile
        if (str("user_name").isNotEmpty() && target.userName.isEmpty()) target.userName = str("user_name")
        obj("ok" to true, "session_id" to target.id, "phone_number" to mobile, "user_name" to target.userName,
            "is_new" to (bound == null), "companion_name" to target.companionName, "avatar_url" to target.avatarUrl,
            "message" to if (bound == null) "شماره همراه ثبت شد ✨" else "خوش برگشتی ✨")
    }
    post("/api/auth/register") {
        val user = str("username").lowercase()
        if (s.username.isNotEmpty()) fail(400, "این همدم قبلاً ماندگار شده")
        if (!Regex("[a-z0-9_.]{3,32}").matches(user)) fail(400, "نام کاربری باید ۳ تا ۳۲ حرف لاتین یا رقم باشد")
        if (sessions.values.any { it.username == user }) fail(409, "این نام کاربری گرفته شده")
        val pass = newPassword(body.optString("password"))
        if (str("security_question").isEmpty() || str("security_answer").isEmpty()) fail(400, "سوال و پاسخ امنیتی لازم است")
        s.username = user
        s.password = hash(pass)
        s.question = str("security_question")
        s.answer = hash(str("security_answer").lowercase())
        s.rescueCode = code(12)
        obj("ok" to true, "rescue_code" to s.rescueCode)
    }
    post("/api/auth/login") {
        val found = sessions.values.firstOrNull { it.username == str("username").lowercase() && it.password == hash(body.optString("password")) }
            ?: fail(401, "چنین نام کاربری با این رمز پیدا نشد")
        obj("ok" to true, "session_id" to found.id)
    }
    post("/api/auth/change-password") {
        if (s.username.isEmpty()) fail(400, "هنوز حسابی ثبت نشده")
        if (s.password != hash(body.optString("current_password"))) fail(401, "رمز فعلی نادرست است")
        s.password = hash(newPassword(body.optString("new_password")))
        obj("ok" to true)
    }
    fun account(c: Call) = sessions.values.firstOrNull { it.username == c.str("username").lowercase() && it.username.isNotEmpty() }
        ?: fail(404, "حسابی با این نام کاربری نیست")
    post("/api/auth/recover/question-info") { obj("ok" to true, "question" to account(this).question) }
    post("/api/auth/recover/question-reset") {
        val a = account(this)
        if (a.answer != hash(str("answer").lowercase())) fail(401, "پاسخ سوال امنیتی نادرست است")
        a.password = hash(newPassword(body.optString("new_password")))
        obj("ok" to true, "session_id" to a.id)
    }
    post("/api/auth/recover/rescue") {
        val a = account(this)
        if (a.rescueCode != str("rescue_code").uppercase()) fail(401, "کد نجات نامعتبر است")
        a.password = hash(newPassword(body.optString("new_password")))
        a.rescueCode = code(12)
        obj("ok" to true, "session_id" to a.id, "new_rescue_code" to a.rescueCode)
    }

    post("/api/account/delete") {
        gifts.values.removeIf { it.owner == s.id }
        notices.removeIf { it.to == s.id }
        sessions.remove(s.id)
        obj("ok" to true, "message" to "همه‌ی داده‌هایت پاک شد.")
    }
    post("/api/profile/save") {
        val name = str("name")
        val tagline = str("tagline")
        if (name.isEmpty() && tagline.isEmpty()) refuse("نام یا شعار را بنویس")
        // The profile's name and tagline are the companion's.
        if (name.isNotEmpty()) s.companionName = name
        if (tagline.isNotEmpty()) s.tagline = tagline
        obj("ok" to true, "you_moj_name" to s.companionName, "name" to s.companionName, "tagline" to s.tagline, "message" to "ذخیره شد ✨")
    }
}

internal fun MojStubServer.deviceRoutes() {
    get("/api/voice") {
        val text = q("text").ifEmpty { fail(400, "متن خالی است") }
        val speed = (q("speed").toIntOrNull() ?: s.voice.optInt("speed", 0)).coerceIn(-50, 50)
        val seconds = (0.5 + text.length * 0.06) * 100 / (100 + speed)
        val freq = if (s.voice.optString("gender") == "male") 140.0 else 240.0
        obj("ok" to true, "voice_url" to putMedia("voice_${nextId()}.wav", "audio/wav", Media.wav(seconds, freq)))
    }
    post("/api/voice/transcribe") {
        val size = b64(str("audio_b64")).size
        // Stand-in for speech-to-text: the words only report the length the audio's size implies.
        val seconds = size / 4000
        obj("ok" to true, "text" to if (size < 1000) "" else "پیام صوتی من، حدود $seconds ثانیه", "bytes" to size)
    }
    get("/api/music/resolve") {
        val query = listOf(q("title"), q("artist")).filter { it.isNotEmpty() }.joinToString(" - ").ifEmpty { q("q") }
        if (query.isEmpty()) fail(400, "نام آهنگ خالی است")
        val freq = 200.0 + (query.hashCode().toUInt() % 400u).toInt()
        obj("ok" to true, "title" to query, "stream_url" to putMedia("music_${query.hashCode().toUInt()}.wav", "audio/wav", Media.wav(3.0, freq)))
    }
    get("/api/theme") { obj("palettes" to palettes, "theme" to (palettes.firstOrNull { it.str("id") == s.themeId } ?: palettes[0])) }
    post("/api/theme/choose") {
        val id = str("theme_id")
        if (palettes.none { it.str("id") == id }) fail(400, "این تم وجود ندارد")
        sessionFor(header ?: str("session_id").ifEmpty { null }).themeId = id
        obj("ok" to true, "theme_id" to id)
    }
    get("/api/home/layout") { obj("tabs" to homeTabs, "hidden_modules" to hiddenModules) }
    get("/api/app/check-update") {
        val current = q("version_code").toIntOrNull() ?: 0
        obj("ok" to true, "has_update" to (latestVersionCode > current), "current_client_code" to current,
            "latest_version_code" to latestVersionCode, "latest_version_name" to latestVersionName, "changelog" to changelog,
            "is_mandatory" to (isMandatory && latestVersionCode > current), "download_url" to "$baseUrl/download/moj-$latestVersionCode.apk",
            "bazaar_url" to "bazaar://details?id=com.ixmevan.moj", "channel" to q("channel"))
    }
}
