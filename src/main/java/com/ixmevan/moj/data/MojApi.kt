package com.ixmevan.moj.data

import android.content.Context
import android.content.SharedPreferences
import com.ixmevan.moj.R
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.sse.EventSources
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend client. The requests themselves live in this package as `MojApi.` extensions; this
 * object holds the address, the session and what they share.
 */
object MojApi {
    /** Set by [init] from R.string.moj_base_url unless something (a test, the start) set it first. */
    var BASE_URL = ""

    var prefs: SharedPreferences? = null
        private set

    /** Kept in prefs, so a write to prefs alone (login, recovery) takes effect at once too. */
    var sessionId: String
        get() = prefs?.getString("session_id", null).orEmpty()
        set(value) { prefs?.edit()?.putString("session_id", value)?.apply() }

    // The chat stream holds one response open while the reply is written, hence the long read timeout.
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    val sseFactory = EventSources.createFactory(client)

    fun init(context: Context) {
        if (BASE_URL.isEmpty()) BASE_URL = context.getString(R.string.moj_base_url)
        prefs = context.getSharedPreferences("moj_prefs", Context.MODE_PRIVATE)
        // A fresh install gets its own session.
        if (sessionId.isBlank()) resetSession()
    }

    /** Starts a new, empty session; the old one stays on the server. */
    fun resetSession() { sessionId = UUID.randomUUID().toString() }

    fun logout() = resetSession()

    /** The theme JSON that getTheme last stored, or null. */
    fun cachedTheme(): JSONObject? =
        prefs?.getString("theme_cache", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Blank entries are dropped; a missing array gives no options. */
    fun parseOptions(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }

    /** "2024-05-01T14:03:22" (any fraction or zone after it) → "14:03"; anything else is shown as given. */
    fun formatMessageTime(raw: String): String = try {
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        // A trailing Z marks UTC; other stamps are taken as local time.
        if (raw.endsWith("Z")) parser.timeZone = TimeZone.getTimeZone("UTC")
        SimpleDateFormat("HH:mm", Locale.US).format(parser.parse(raw.replace(' ', 'T'))!!)
    } catch (_: Exception) { raw }

    private fun intMap(o: JSONObject?): Map<String, Int> =
        o?.keys()?.asSequence()?.associateWith { o.optInt(it) } ?: emptyMap()

    private fun <T> list(arr: JSONArray?, item: (JSONObject) -> T): List<T> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(item) }

    private fun services(arr: JSONArray?) = list(arr) {
        EconomyServiceItem(
            id = it.optString("id"), emoji = it.optString("emoji"), title = it.optString("title"),
            rateText = it.optString("rate_text"), cost = it.optInt("cost"), reward = it.optInt("reward"),
            enabled = it.optBoolean("enabled", true),
        )
    }

    /** Keys are the snake_case of the field names; a missing key keeps the field's default. */
    fun parseEconomy(j: JSONObject): EconomyState {
        val d = EconomyState()
        return EconomyState(
            balance = j.optInt("balance", d.balance),
            lifetimeSpent = j.optInt("lifetime_spent", d.lifetimeSpent),
            lifetimeEarned = j.optInt("lifetime_earned", d.lifetimeEarned),
            dailyBonusClaimed = j.optBoolean("daily_bonus_claimed", d.dailyBonusClaimed),
            costs = intMap(j.optJSONObject("costs")),
            quests = list(j.optJSONArray("quests")) {
                Quest(
                    key = it.optString("key"), title = it.optString("title"), progress = it.optInt("progress"),
                    target = it.optInt("target"), reward = it.optInt("reward"),
                    claimed = it.optBoolean("claimed"), complete = it.optBoolean("complete"),
                )
            },
            ledger = list(j.optJSONArray("ledger")) {
                LedgerEntry(
                    delta = it.optInt("delta"), kind = it.optString("kind"), reason = it.optString("reason"),
                    balanceAfter = it.optInt("balance_after"), createdAt = it.optString("created_at"),
                )
            },
        )
    }

    /** Keys are the snake_case of the field names; a missing key keeps the field's default. */
    fun parseDrop(j: JSONObject): DropState {
        val d = DropState()
        return DropState(
            balance = j.optInt("balance", d.balance),
            state = j.optString("state", d.state),
            unit = j.optString("unit", d.unit),
            purse = j.optString("purse", d.purse),
            dailyBurn = j.optInt("daily_burn", d.dailyBurn),
            secondsPerDrop = j.optDouble("seconds_per_drop", d.secondsPerDrop),
            nextDropIn = j.optInt("next_drop_in", d.nextDropIn),
            progress = j.optDouble("progress", d.progress.toDouble()).toFloat(),
            wakeCost = j.optInt("wake_cost", d.wakeCost),
            biranghMessages = j.optInt("birangh_messages", d.biranghMessages),
            biranghUsed = j.optInt("birangh_used", d.biranghUsed),
            lowThreshold = j.optInt("low_threshold", d.lowThreshold),
            transferMin = j.optInt("transfer_min", d.transferMin),
            transferMax = j.optInt("transfer_max", d.transferMax),
            gifts = list(j.optJSONArray("gifts")) {
                DropGift(code = it.optString("code"), amount = it.optInt("amount"), expiresAt = it.optLong("expires_at"))
            },
            lifetimeEarned = j.optInt("lifetime_earned", d.lifetimeEarned),
            lifetimeSpent = j.optInt("lifetime_spent", d.lifetimeSpent),
            costs = intMap(j.optJSONObject("costs")),
            chatMsgCount = j.optInt("chat_msg_count", d.chatMsgCount),
            chatMessagesPerDrop = j.optInt("chat_messages_per_drop", d.chatMessagesPerDrop),
            services = j.optJSONObject("services")?.let {
                EconomyServicesCatalog(expenses = services(it.optJSONArray("expenses")), incomes = services(it.optJSONArray("incomes")))
            } ?: d.services,
        )
    }

    // ── Drop, account and profile actions, all through dropPost ──

    private fun dropResult(j: JSONObject?): DropResult =
        if (j == null) DropResult(false, "ارتباط با سرور برقرار نشد")
        else DropResult(j.optBoolean("ok", false), j.optString("message", j.optString("detail", "")), j.optString("code", ""))

    suspend fun transfer(to: String, amount: Int): DropResult =
        dropResult(dropPost("/api/drop/transfer", JSONObject().put("to", to).put("amount", amount).toString()))

    suspend fun createGift(amount: Int): DropResult =
        dropResult(dropPost("/api/drop/gift/create", JSONObject().put("amount", amount).toString()))

    suspend fun cancelGift(code: String): DropResult =
        dropResult(dropPost("/api/drop/gift/cancel", JSONObject().put("code", code).toString()))

    suspend fun redeemGift(code: String): DropResult =
        dropResult(dropPost("/api/drop/gift/redeem", JSONObject().put("code", code).toString()))

    suspend fun dropWake(): DropResult = dropResult(dropPost("/api/drop/wake", "{}"))

    suspend fun dropLogin(): DropResult = dropResult(dropPost("/api/drop/login", "{}"))

    suspend fun deleteMyData(): DropResult = dropResult(dropPost("/api/account/delete", "{}"))

    suspend fun saveProfile(name: String, tagline: String): ProfileSaveResult {
        val j = dropPost("/api/profile/save", JSONObject().put("name", name).put("tagline", tagline).toString())
            ?: return ProfileSaveResult(false, "ارتباط با سرور برقرار نشد")
        return ProfileSaveResult(
            ok = j.optBoolean("ok", false),
            message = j.optString("message", j.optString("detail", "")),
            youMojName = j.optString("you_moj_name", ""),
            name = j.optString("name", ""),
            tagline = j.optString("tagline", ""),
        )
    }

    // ── The same calls under the names other callers use ──

    suspend fun dropTransfer(to: String, amount: Int) = transfer(to, amount)
    suspend fun dropCreateGift(amount: Int) = createGift(amount)
    suspend fun dropCancelGift(code: String) = cancelGift(code)
    suspend fun dropRedeemGift(code: String) = redeemGift(code)
    suspend fun updateProfile(name: String, tagline: String) = saveProfile(name, tagline)
    suspend fun recoverUser(key: String) = recoverSession(key)
    suspend fun claimReferral(code: String) = claimReferralCode(code)
    suspend fun updateVoice(gender: String, voiceName: String?, speed: Int) = updateVoiceSettings(gender, voiceName, speed)
    suspend fun fetchMusicUrl(title: String, artist: String, key: String) = resolveMusicStream(key, title, artist)

    /** The voice URL for [text] at the saved voice speed; a failure throws, as the caller expects. */
    suspend fun fetchTtsBase64(text: String): String =
        getVoiceUrl(text) ?: throw IOException("no voice")
}
