/*
 * Sells drop packs through two routes and exposes their progress as StateFlows for a UI to
 * collect. purchaseBazaarPack creates the store billing manager from MojApi.getBillingPackages if
 * needed, fetches a dynamic price token, runs the store flow on the main thread, then consumes the
 * purchase and verifies it with the server. purchaseShetabPack instead opens a gateway URL in a
 * browser and records a pending payment id and authority, which checkPendingPaymentStatus later
 * polls. Both purchase paths use billingPurchasingSku as a one-at-a-time lock, and only the store
 * path sends the coupon set by applyCoupon. onBalanceUpdated runs after each confirmed credit.
 */
package com.ixmevan.moj.billing

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultRegistry
import com.ixmevan.moj.data.BazaarPackage
import com.ixmevan.moj.data.MojApi
import com.ixmevan.moj.data.checkZarinpalStatus
import com.ixmevan.moj.data.getBillingPackages
import com.ixmevan.moj.data.getDynamicPriceToken
import com.ixmevan.moj.data.requestZarinpalPay
import com.ixmevan.moj.data.validateCoupon
import com.ixmevan.moj.data.verifyBazaarPurchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * مدیریت بسته‌های فروشگاه، خرید از کافه‌بازار و پرداخت با درگاه زرین‌پال.
 */
class DropBillingManager(
    private val app: Application,
    private val scope: CoroutineScope,
    private val onBalanceUpdated: () -> Unit
) {
    /**
     * Stays null until a billing response carries a non-blank RSA key. It is set under a lock on
     * this instance, and release clears it.
     */
    private var billingManager: BazaarBillingManager? = null

    private val _bazaarPackages = MutableStateFlow<List<BazaarPackage>>(emptyList())
    val bazaarPackages: StateFlow<List<BazaarPackage>> = _bazaarPackages.asStateFlow()

    /**
     * Holds the SKU being bought while a purchase is in flight. Both purchase methods return early
     * while it is non-null.
     */
    private val _billingPurchasingSku = MutableStateFlow<String?>(null)
    val billingPurchasingSku: StateFlow<String?> = _billingPurchasingSku.asStateFlow()

    /**
     * Id of the last gateway payment awaiting confirmation. It becomes null once the payment is
     * credited or reported as failed.
     */
    private val _pendingPaymentId = MutableStateFlow<Int?>(null)
    val pendingPaymentId: StateFlow<Int?> = _pendingPaymentId.asStateFlow()
    // The gateway's authority for the pending payment; the status check needs it with the id.
    private var pendingAuthority = ""

    /**
     * Stops checkPendingPaymentStatus from running two status requests at once.
     */
    private val _isCheckingPayment = MutableStateFlow(false)
    val isCheckingPayment: StateFlow<Boolean> = _isCheckingPayment.asStateFlow()

    private val _appliedCoupon = MutableStateFlow<String?>(null)
    val appliedCoupon: StateFlow<String?> = _appliedCoupon.asStateFlow()

    /**
     * Discount percent of the applied coupon; 0 means no coupon.
     */
    private val _couponPercent = MutableStateFlow(0)
    val couponPercent: StateFlow<Int> = _couponPercent.asStateFlow()

    private val _couponMsg = MutableStateFlow<String?>(null)
    val couponMsg: StateFlow<String?> = _couponMsg.asStateFlow()

    private val _walletMsg = MutableStateFlow<String?>(null)
    val walletMsg: StateFlow<String?> = _walletMsg.asStateFlow()

    /**
     * Normalizes the code, so " abc10 " becomes "ABC10", and sends no request for blank input. On
     * a rejected code only the message changes, so any coupon applied earlier stays applied.
     */
    fun applyCoupon(code: String) {
        val c = code.trim().uppercase()
        if (c.isBlank()) return
        scope.launch {
            val r = MojApi.validateCoupon(c)
            if (r.ok) {
                // Stores the code the server returns, not the typed one.
                _appliedCoupon.value = r.code
                _couponPercent.value = r.percent
                _couponMsg.value = r.message
            } else {
                _couponMsg.value = r.message
            }
        }
    }

    fun removeCoupon() {
        _appliedCoupon.value = null
        _couponPercent.value = 0
        _couponMsg.value = null
    }

    fun clearCouponMsg() { _couponMsg.value = null }
    fun clearWalletMsg() { _walletMsg.value = null }
    fun setWalletMsg(msg: String?) { _walletMsg.value = msg }

    /**
     * After this, the next loadBilling or purchase creates a fresh manager.
     */
    fun release() {
        billingManager?.disconnect()
        billingManager = null
    }

    /**
     * A null, not-ok or throwing response keeps the previous package list and manager; errors are
     * only printed.
     */
    fun loadBilling() {
        scope.launch {
            try {
                val res = MojApi.getBillingPackages()
                if (res != null && res.ok) {
                    _bazaarPackages.value = res.packages
                    // The manager is created once, and only with a non-blank key. Later loads
                    // update the packages but keep the existing manager; the lock keeps a purchase's
                    // own load from making a second one.
                    synchronized(this@DropBillingManager) {
                        if (billingManager == null && res.rsaPublicKey.isNotBlank()) {
                            billingManager = BazaarBillingManager(app, res.rsaPublicKey)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Used by purchaseBazaarPack, which waits for it to finish. It leaves the package list alone
     * and swallows errors, so the caller just finds billingManager still null.
     */
    private suspend fun loadBillingSync() {
        try {
            val res = MojApi.getBillingPackages()
            synchronized(this) {
                if (res != null && res.ok && billingManager == null && res.rsaPublicKey.isNotBlank()) {
                    billingManager = BazaarBillingManager(app, res.rsaPublicKey)
                }
            }
        } catch (e: Exception) {
        }
    }

    fun purchaseBazaarPack(registry: ActivityResultRegistry, pack: BazaarPackage) {
        if (_billingPurchasingSku.value != null) return
        _billingPurchasingSku.value = pack.sku
        // Captured once, so the price token and the server verification use the same code even if
        // the coupon changes mid-purchase. An empty string means no coupon.
        val currentCoupon = _appliedCoupon.value ?: ""

        scope.launch {
            // This is set only by onFlowBegan. The timeout at the end of the coroutine reads it to
            // tell a stalled launch apart from a purchase the user is still completing.
            var billingFlowStarted = false
            try {
                if (billingManager == null) {
                    withContext(Dispatchers.IO) { loadBillingSync() }
                }

                // A null response or token passes a null dynamicPriceToken to purchase.
                val dpRes = MojApi.getDynamicPriceToken(pack.sku, currentCoupon)
                val dynamicPriceToken = dpRes?.dynamicPriceToken
                val mgr = billingManager
                if (mgr == null) {
                    _walletMsg.value = "سرویس پرداخت بازار در دسترس نیست. از تب کیف پول دوباره تلاش کنید."
                    _billingPurchasingSku.value = null
                    return@launch
                }

                // return@withContext leaves only this block. The coroutine still reaches the
                // timeout, which then does nothing because the SKU was already cleared.
                withContext(Dispatchers.Main) {
                    if (!mgr.ensureConnected()) {
                        _walletMsg.value = "اتصال به کافه‌بازار برقرار نشد. مطمئن شو بازار نصب و وارد حسابت است."
                        _billingPurchasingSku.value = null
                        return@withContext
                    }
                    // The session id goes to the store as the purchase payload.
                    val sid = MojApi.sessionId
                    mgr.purchase(
                        registry = registry,
                        sku = pack.sku,
                        dynamicPriceToken = dynamicPriceToken,
                        payload = sid,
                        onFlowBegan = { billingFlowStarted = true },
                        onCanceled = { _billingPurchasingSku.value = null },
                        onFailed = { reason ->
                            _walletMsg.value = "انصراف یا خطا در پرداخت بازار: $reason"
                            _billingPurchasingSku.value = null
                        },
                        onSuccess = { info ->
                            mgr.consume(info.purchaseToken) {
                                // The consume callback is not a coroutine, so verification runs in
                                // a new coroutine on the shared scope. The lock is held until the
                                // server replies.
                                scope.launch {
                                    val verify = MojApi.verifyBazaarPurchase(
                                        pack.sku,
                                        info.purchaseToken,
                                        info.orderId,
                                        currentCoupon
                                    )
                                    _billingPurchasingSku.value = null
                                    // The success message reports pack.drops, not a figure
                                    // returned by the server.
                                    if (verify != null && verify.ok) {
                                        _walletMsg.value = "✨ تبریک! ${pack.drops} قطره با موفقیت به کیسه حیات افزوده شد."
                                        onBalanceUpdated()
                                    } else {
                                        _walletMsg.value = verify?.detail
                                            ?: "خرید انجام شد اما ثبت در سرور با خطا مواجه شد."
                                    }
                                }
                            }
                        }
                    )
                }
            } catch (e: Exception) {
                // Any exception before or while launching the flow releases the lock here. The
                // timeout below then finds nothing to clear.
                _walletMsg.value = "خطای غیرمنتظره: ${e.message}"
                _billingPurchasingSku.value = null
            }

            // اگر جریان خرید بازار شروع نشد، وضعیت خرید را پس از مهلت آزاد کن
            delay(25000)
            // After 25000 ms (25 s), this clears the lock only if onFlowBegan never fired and the
            // same SKU is still in flight. A purchase that has already finished or failed leaves
            // both checks false, so this does nothing.
            if (!billingFlowStarted && _billingPurchasingSku.value == pack.sku) {
                _billingPurchasingSku.value = null
                _walletMsg.value = "کافه‌بازار پاسخ نداد. یک‌بار دیگر تلاش کنید."
            }
        }
    }

    /**
     * Does not wait for the payment. It only opens the gateway, and the result comes later from
     * checkPendingPaymentStatus.
     */
    fun purchaseShetabPack(context: Context, pack: BazaarPackage) {
        if (_billingPurchasingSku.value != null) return
        _billingPurchasingSku.value = pack.sku

        scope.launch {
            try {
                // For example, "drop_pack_100" becomes "zarin_pack_100". A SKU without that prefix
                // is sent unchanged.
                val zSku = pack.sku.replace("drop_pack_", "zarin_pack_")
                val reqRes = MojApi.requestZarinpalPay(zSku)
                if (!reqRes.ok || reqRes.gatewayUrl.isBlank()) {
                    _walletMsg.value = if (reqRes.detail.isNotBlank()) reqRes.detail else "اتصال به درگاه پرداخت برقرار نشد."
                    _billingPurchasingSku.value = null
                    return@launch
                }

                // The id and authority are saved before the browser opens, so the status can still
                // be checked even if the launch below fails.
                _pendingPaymentId.value = reqRes.paymentId
                pendingAuthority = reqRes.authority
                _walletMsg.value = "در حال انتقال به درگاه بانکی شاپرک... پس از اتمام پرداخت، دکمه «بررسی وضعیت پرداخت» را لمس کنید."

                withContext(Dispatchers.Main) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(reqRes.gatewayUrl))
                        // NEW_TASK lets the launch work when context is not an activity, such as
                        // the application context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        _walletMsg.value = "مرورگر برای باز کردن درگاه پیدا نشد: ${e.message}"
                    }
                }
            } catch (e: Exception) {
                _walletMsg.value = "خطای غیرمنتظره در پرداخت: ${e.message}"
            } finally {
                // Releases the lock once the browser is launched or on any failure, because
                // completion is tracked by pendingPaymentId and not by this coroutine.
                _billingPurchasingSku.value = null
            }
        }
    }

    /**
     * Returns without a request when no payment is pending or a check is already running.
     */
    fun checkPendingPaymentStatus() {
        val pid = _pendingPaymentId.value ?: return
        if (_isCheckingPayment.value) return

        _isCheckingPayment.value = true
        scope.launch {
            try {
                val res = MojApi.checkZarinpalStatus(pid, pendingAuthority)
                if (res != null && res.ok) {
                    // Either a credited flag or the "verified" status counts as success. "pending"
                    // keeps the id for another check, "failed" or "error" drops it, and any other
                    // status leaves both the message and the id unchanged.
                    if (res.credited || res.status == "verified") {
                        _walletMsg.value = "✨ تبریک! پرداخت بانکی شما تایید و ${res.drops} قطره به کیسه افزوده شد."
                        _pendingPaymentId.value = null
                        onBalanceUpdated()
                    } else if (res.status == "pending") {
                        _walletMsg.value = "⏳ تراکنش در انتظار پرداخت یا تایید است. پس از تکمیل، دوباره بررسی کنید."
                    } else if (res.status == "failed" || res.status == "error") {
                        _walletMsg.value = "❌ تراکنش ناموفق بود یا لغو گردید. مبلغی کسر نشده است."
                        _pendingPaymentId.value = null
                    }
                } else {
                    // A null or not-ok reply keeps the pending id, so the user can check again.
                    _walletMsg.value = res?.detail ?: "وضعیت پرداخت دریافت نشد. لحظاتی دیگر دوباره بررسی کنید."
                }
            } catch (e: Exception) {
                _walletMsg.value = "خطا در استعلام پرداخت: ${e.message}"
            } finally {
                // Always resets the flag, so a thrown request does not block later checks.
                _isCheckingPayment.value = false
            }
        }
    }
}
