// Stand-in for the Moj app's backend server, which is not part of this project.
// Drops: economy, quests, transfers, gifts, referrals, notifications, store packages and bank payment.
// Payment is never real here: only the test hooks mark a purchase token or a payment as paid.
package mojstub

import java.security.KeyPairGenerator
import java.time.LocalDate
import java.util.Base64

/**
 * Serves the wallet, referral, notification, store and payment routes from in-memory sessions,
 * with every balance change made through Session.move; no purchase is ever paid here except
 * through the test hooks markPurchaseTokenPaid and markPaymentPaid.
 */
private class Pack(val sku: String, val title: String, val titleEn: String, val drops: Int, val toman: Int, val badge: String)

private val packs = listOf(
    Pack("drop_pack_100", "کیسه‌ی کوچک", "Small purse", 100, 49_000, ""),
    Pack("drop_pack_300", "کیسه‌ی میانه", "Medium purse", 300, 129_000, "محبوب"),
    Pack("drop_pack_1000", "کیسه‌ی بزرگ", "Large purse", 1000, 390_000, "به‌صرفه"),
)
private val coupons = mapOf("MOJ20" to 20, "WELCOME10" to 10)

private val rsaPublicKey: String by lazy {
    val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
    Base64.getEncoder().encodeToString(pair.public.encoded)
}

private fun pack(sku: String) = packs.firstOrNull { it.sku == sku.replace("zarin_pack_", "drop_pack_") }

private fun item(id: String, emoji: String, title: String, rate: String, cost: Int = 0, reward: Int = 0) =
    obj("id" to id, "emoji" to emoji, "title" to title, "rate_text" to rate, "cost" to cost, "reward" to reward, "enabled" to true)

internal fun MojStubServer.dropJson(s: Session): Any {
    val secs = (System.currentTimeMillis() - s.createdAt) / 1000 % Rules.SECONDS_PER_DROP
    return obj(
        "balance" to s.balance, "state" to if (s.asleep) "asleep" else "alive", "unit" to "قطره", "purse" to "کیسه",
        "daily_burn" to 86_400 / Rules.SECONDS_PER_DROP, "seconds_per_drop" to Rules.SECONDS_PER_DROP.toDouble(),
        "next_drop_in" to Rules.SECONDS_PER_DROP - secs, "progress" to secs.toDouble() / Rules.SECONDS_PER_DROP,
        "wake_cost" to Rules.WAKE_COST, "birangh_messages" to Rules.BIRANGH_MESSAGES, "birangh_used" to s.biranghUsed,
        "low_threshold" to Rules.LOW_THRESHOLD, "transfer_min" to Rules.TRANSFER_MIN, "transfer_max" to Rules.TRANSFER_MAX,
        "gifts" to gifts.values.filter { it.owner == s.id }.map { obj("code" to it.code, "amount" to it.amount, "expires_at" to it.expiresAt) },
        "lifetime_earned" to s.lifetimeEarned, "lifetime_spent" to s.lifetimeSpent, "costs" to Rules.costs,
        "chat_msg_count" to s.chatCount, "chat_messages_per_drop" to 1, "user_id" to s.userId,
        "services" to obj(
            "expenses" to listOf(
                item("chat", "💬", "پیام", "هر پیام ${Rules.CHAT_COST} قطره", cost = Rules.CHAT_COST),
                item("image", "🖼", "فرستادن عکس", "هر عکس ${Rules.IMAGE_COST} قطره", cost = Rules.IMAGE_COST),
                item("draw", "🎨", "نقاشی", "هر نقاشی ${Rules.DRAW_COST} قطره", cost = Rules.DRAW_COST),
                item("wake", "☀", "بیدارباش", "${Rules.WAKE_COST} قطره", cost = Rules.WAKE_COST),
                item("burn", "⏳", "گذر زمان", "هر ${Rules.SECONDS_PER_DROP / 60} دقیقه ۱ قطره", cost = 1),
            ),
            "incomes" to listOf(
                item("daily_bonus", "🎁", "هدیه‌ی روزانه", "روزی یک بار", reward = Rules.DAILY_BONUS),
                item("referral", "🤝", "دعوت دوست", "هر دعوت", reward = Rules.REFERRER_REWARD),
                item("level_up", "⭐", "بالا رفتن سطح", "${Rules.LEVEL_REWARD} × سطح", reward = Rules.LEVEL_REWARD),
            ) + Rules.quests.map { item(it.key, "🎯", it.title, "یک بار", reward = it.reward) },
        ),
    )
}

internal fun MojStubServer.walletRoutes() {
    get("/api/economy") { s.economyJson() }
    post("/api/economy/daily-bonus") {
        val today = LocalDate.now().toString()
        val granted = s.bonusDay != today
        if (granted) { s.bonusDay = today; s.move(Rules.DAILY_BONUS, "daily_bonus") }
        obj("ok" to true, "granted" to granted, "amount" to if (granted) Rules.DAILY_BONUS else 0, "balance" to s.balance)
    }
    post("/api/economy/claim-quest") {
        val key = str("quest_key")
        val quest = s.quests().firstOrNull { it.str("key") == key } ?: fail(404, "مأموریت پیدا نشد")
        if (quest.optBoolean("claimed")) fail(400, "جایزه‌ی این مأموریت گرفته شده")
        if (!quest.optBoolean("complete")) fail(400, "مأموریت هنوز کامل نشده")
        s.claimedQuests += key
        s.move(quest.optInt("reward"), "quest:$key")
        obj("ok" to true, "reward" to quest.optInt("reward"), "balance" to s.balance)
    }
    get("/api/economy/drop") { dropJson(s) }

    fun amount(c: Call, s: Session) = c.body.optInt("amount", 0).also {
        if (it !in Rules.TRANSFER_MIN..Rules.TRANSFER_MAX) refuse("مقدار باید بین ${Rules.TRANSFER_MIN} و ${Rules.TRANSFER_MAX} قطره باشد")
        if (it > s.balance) refuse("قطره‌ی کافی در کیسه نیست")
    }
    post("/api/drop/transfer") {
        val to = latinDigits(str("to"))
        val target = sessions.values.firstOrNull { it.userId == to } ?: refuse("شناسه‌ی گیرنده پیدا نشد")
        if (target === s) refuse("نمی‌توانی به خودت قطره بفرستی")
        val n = amount(this, s)
        s.move(-n, "transfer_to:$to")
        target.move(n, "transfer_from:${s.userId}")
        notices += Notice(nextId(), "قطره رسید", "$n قطره از ${s.userId} به کیسه‌ات رسید.", "", "drop", target.id)
        obj("ok" to true, "message" to "$n قطره به $to رسید.", "balance" to s.balance)
    }
    post("/api/drop/gift/create") {
        val n = amount(this, s)
        var c: String
        do c = code(8) while (c in gifts)
        gifts[c] = Gift(c, s.id, n, System.currentTimeMillis() + Rules.GIFT_DAYS * 86_400_000)
        s.move(-n, "gift_create:$c")
        obj("ok" to true, "message" to "هدیه‌ی $n قطره‌ای ساخته شد.", "code" to c, "balance" to s.balance)
    }
    post("/api/drop/gift/cancel") {
        val c = str("code").uppercase()
        val gift = gifts[c]?.takeIf { it.owner == s.id } ?: refuse("این هدیه پیدا نشد")
        gifts.remove(c)
        s.move(gift.amount, "gift_cancel:$c")
        obj("ok" to true, "message" to "هدیه لغو شد و ${gift.amount} قطره برگشت.", "code" to c, "balance" to s.balance)
    }
    post("/api/drop/gift/redeem") {
        val c = str("code").uppercase()
        val gift = gifts[c] ?: refuse("کد هدیه نامعتبر است یا استفاده شده")
        if (gift.expiresAt < System.currentTimeMillis()) refuse("این هدیه منقضی شده")
        gifts.remove(c)
        s.move(gift.amount, "gift_redeem:$c")
        if (gift.owner != s.id) notices += Notice(nextId(), "هدیه باز شد", "هدیه‌ی $c (${gift.amount} قطره) باز شد.", "", "drop", gift.owner)
        obj("ok" to true, "message" to "${gift.amount} قطره به کیسه‌ات آمد.", "code" to c, "balance" to s.balance)
    }
    post("/api/drop/wake") {
        if (s.balance < Rules.WAKE_COST) refuse("برای بیدارباش ${Rules.WAKE_COST} قطره لازم است")
        s.move(-Rules.WAKE_COST, "wake")
        s.biranghUsed = 0
        s.asleep = false
        obj("ok" to true, "message" to "${s.companionName} بیدار شد.", "balance" to s.balance)
    }
    post("/api/drop/login") { obj("ok" to true, "message" to "خوش آمدی", "balance" to s.balance) }

    get("/api/notifications") {
        val mine = notices.filter { it.to == null || it.to == s.id }.reversed()
        obj("notifications" to mine.map {
            obj("id" to it.id, "title" to it.title, "message" to it.message, "url" to it.url, "type" to it.type,
                "created_at" to it.createdAt, "is_read" to if (it.id in s.readIds) 1 else 0)
        }, "unread_count" to mine.count { it.id !in s.readIds })
    }
    post("/api/notifications/read") {
        val s = sessionFor(header ?: str("client_id").ifEmpty { null })
        val mine = notices.filter { it.to == null || it.to == s.id }.map { it.id }
        if (body.optBoolean("all", false)) s.readIds += mine
        else body.optInt("notification_id", -1).takeIf { it in mine }?.let { s.readIds += it } ?: fail(404, "اعلان پیدا نشد")
        obj("ok" to true, "unread_count" to mine.count { it !in s.readIds })
    }

    get("/api/referral/info") {
        val mine = "R${s.userId}"
        obj("ok" to true, "referral_code" to mine, "share_text" to "با کد $mine به موج بپیوند و ${Rules.REFEREE_REWARD} قطره هدیه بگیر.",
            "invited_count" to s.invited, "rewarded_count" to s.invited, "total_earned" to s.referralEarned,
            "reward_referrer" to Rules.REFERRER_REWARD, "reward_referee" to Rules.REFEREE_REWARD, "required_days" to 2,
            "my_referral" to s.referredBy?.let { obj("code" to "R${sessions[it]?.userId}", "rewarded" to true) })
    }
    post("/api/referral/claim") {
        val c = latinDigits(str("code")).uppercase()
        val referrer = sessions.values.firstOrNull { "R${it.userId}" == c } ?: fail(404, "کد معرف پیدا نشد")
        if (referrer === s) fail(400, "کد معرف خودت را نمی‌توانی ثبت کنی")
        if (s.referredBy != null) fail(400, "قبلاً کد معرف ثبت کرده‌ای")
        s.referredBy = referrer.id
        s.move(Rules.REFEREE_REWARD, "referral:$c")
        referrer.move(Rules.REFERRER_REWARD, "referral_invite:${s.userId}")
        referrer.invited++
        referrer.referralEarned += Rules.REFERRER_REWARD
        obj("ok" to true, "message" to "کد معرف ثبت شد و ${Rules.REFEREE_REWARD} قطره گرفتی.")
    }

    get("/api/billing/packages") {
        obj("ok" to true, "rsa_public_key" to rsaPublicKey, "packages" to packs.map {
            obj("sku" to it.sku, "title" to it.title, "title_en" to it.titleEn, "desc_fa" to "${it.drops} قطره برای کیسه",
                "desc_en" to "${it.drops} drops", "drops" to it.drops, "price_toman" to it.toman, "price_rials" to it.toman * 10L,
                "badge" to it.badge)
        })
    }
    post("/api/billing/validate-coupon") {
        val c = str("coupon_code").uppercase()
        val percent = coupons[c]
        if (percent == null) obj("ok" to false, "code" to c, "percent" to 0, "message" to "کد تخفیف معتبر نیست")
        else obj("ok" to true, "code" to c, "percent" to percent, "message" to "$percent٪ تخفیف اعمال شد")
    }
    post("/api/billing/dynamic-token") {
        val p = pack(str("sku")) ?: fail(404, "بسته پیدا نشد")
        val c = str("coupon_code").uppercase()
        val percent = coupons[c] ?: 0
        val price = p.toman * (100 - percent) / 100
        obj("ok" to true, "sku" to p.sku, "has_discount" to (percent > 0), "discount_percent" to percent,
            "coupon_code" to if (percent > 0) c else "", "original_price_toman" to p.toman, "discount_price_toman" to price,
            "price_rials" to price * 10L, "dynamic_price_token" to if (percent > 0) "dpt-${p.sku}-$percent-${code(8)}" else null)
    }
    // Only tokens registered through markPurchaseTokenPaid are credited, and each is credited
    // once; no store is asked about the token, and the sku only chooses the number of drops.
    post("/api/billing/verify") {
        val p = pack(str("sku")) ?: fail(404, "بسته پیدا نشد")
        val token = str("purchase_token")
        when (paidTokens[token]) {
            null -> obj("ok" to false, "drops_granted" to 0, "balance" to s.balance, "detail" to "پرداخت تایید نشد", "reason" to "not_paid")
            true -> obj("ok" to false, "drops_granted" to 0, "balance" to s.balance, "detail" to "این خرید قبلاً ثبت شده", "reason" to "used")
            false -> {
                paidTokens[token] = true
                s.move(p.drops, "purchase:${p.sku}")
                obj("ok" to true, "drops_granted" to p.drops, "balance" to s.balance, "detail" to "${p.drops} قطره افزوده شد")
            }
        }
    }
    post("/api/pay/zarinpal/request") {
        val p = pack(str("pack_id")) ?: fail(404, "بسته پیدا نشد")
        val owner = sessionFor(header ?: str("session_id").ifEmpty { null })
        val pay = Payment(nextId(), "A" + code(35, "0123456789"), owner.id, p.sku, p.drops, p.toman)
        payments[pay.id] = pay
        // The gateway_url points at this server's own /pay/zarinpal/ page, not at Zarinpal's
        // payment page.
        obj("ok" to true, "payment_id" to pay.id, "authority" to pay.authority, "gateway_url" to "$baseUrl/pay/zarinpal/${pay.authority}",
            "amount_toman" to p.toman, "drops" to p.drops)
    }
    get("/api/pay/zarinpal/status") {
        val pay = payments[q("pid").toIntOrNull()]?.takeIf { q("authority").isEmpty() || it.authority == q("authority") }
            ?: fail(404, "پرداخت پیدا نشد")
        val owner = sessions[pay.sid] ?: fail(404, "نشست پرداخت پیدا نشد")
        if (pay.paid && !pay.credited) {
            pay.credited = true
            pay.refId = code(10, "0123456789")
            owner.move(pay.drops, "zarinpal:${pay.id}")
        }
        obj("ok" to true, "status" to if (pay.paid) "verified" else "pending", "drops" to pay.drops, "credited" to pay.credited,
            "balance" to owner.balance, "ref_id" to pay.refId)
    }
}

/** The bank page the gateway_url opens: it shows the payment and its state. */
internal fun MojStubServer.gatewayPage(authority: String): String {
    // Unlike Zarinpal's gateway, this page cannot take a payment or redirect to a callback; it
    // only shows the amount and the paid flag, which only markPaymentPaid sets.
    val pay = payments.values.firstOrNull { it.authority == authority } ?: fail(404, "پرداخت پیدا نشد")
    return "<html><body dir=\"rtl\"><h3>درگاه آزمایشی</h3><p>${pay.toman} تومان برای ${pay.drops} قطره</p>" +
        "<p>وضعیت: ${if (pay.paid) "پرداخت شده" else "در انتظار پرداخت"}</p></body></html>"
}
