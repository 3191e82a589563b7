package com.ixmevan.moj.billing

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * مدیریت پرداخت‌های درون‌برنامه‌ای کافه‌بازار با Poolakey.
 */
class BazaarBillingManager(
    private val context: Context,
    private val rsaPublicKey: String
) {

    private var connection: Connection? = null
    private var payment: Payment? = null
    private var connected: Boolean = false

    init {
        // ساخت Payment و شروع اتصال به کافه‌بازار
        try {
            payment = Payment(
                context = context,
                paymentConfiguration = PaymentConfiguration(
                    // «امنیت فعال» برای بررسی امضای تراکنش‌ها
                    securityCheck = SecurityCheck.Enable(rsaPublicKey = rsaPublicKey),
                    showTestingScreen = false
                )
            )
            connect()
        } catch (e: Exception) {
            // The failure is only logged, and payment stays null, so later calls report failure
            // instead of crashing.
            e.printStackTrace()
        }
    }

    val isConnected: Boolean get() = connected

    fun connect(onResult: ((Boolean) -> Unit)? = null) {
        // کانکشن را نگه می‌داریم تا بعداً disconnect شود
        payment?.let { p ->
            try {
                connection = p.connect {
                    connectionSucceed {
                        connected = true
                        onResult?.invoke(true)
                    }
                    connectionFailed {
                        connected = false
                        onResult?.invoke(false)
                    }
                    // Resetting the flag makes the next ensureConnected start a new attempt
                    // instead of returning true.
                    disconnected {
                        connected = false
                    }
                }
            } catch (e: Exception) {
                // A synchronous throw from connect is reported to the caller the same way as
                // connectionFailed.
                connected = false
                onResult?.invoke(false)
            }
        }
    }

    /**
     * اطمینان از برقراری ارتباط با کافه‌بازار قبل از شروع خرید.
     *
     * اگر اتصال همین الان وجود داشته باشد، true فوراً برگردانده می‌شود.
     * در غیر این صورت یک تلاش تازه شروع می‌شود و پس از موفقیت/خطا/تایم‌اوت نتیجه اعلام می‌شود.
     */
    suspend fun ensureConnected(timeoutMs: Long = 6000L): Boolean {
        if (connected) return true
        // payment stays null when construction in init threw, so no connection attempt is
        // possible.
        if (payment == null) return false

        return suspendCancellableCoroutine { cont ->
            var settled = false
            val mainHandler = Handler(Looper.getMainLooper())

            val timeoutRunnable = Runnable {
                if (!settled && cont.isActive) {
                    settled = true
                    cont.resume(false)
                }
            }

            mainHandler.postDelayed(timeoutRunnable, timeoutMs)
            // Cancelling the coroutine removes the pending timeout so it does not run after the
            // caller has gone.
            cont.invokeOnCancellation {
                mainHandler.removeCallbacks(timeoutRunnable)
            }

            // Each call starts a fresh attempt and replaces the stored connection.
            connect { success ->
                if (!settled && cont.isActive) {
                    settled = true
                    // Removing the timeout here stops it from running later against a continuation
                    // that has already resumed.
                    mainHandler.removeCallbacks(timeoutRunnable)
                    cont.resume(success)
                }
            }
        }
    }

    /**
     * شروع فرایند خرید.
     *
     * registry: باید از اکتیویتی/فرگمنت شما گرفته شود (activity.activityResultRegistry)
     * sku: شناسه‌ی محصول در پنل کافه‌بازار
     * dynamicPriceToken: فقط اگر از قیمت‌گذاری پویا استفاده می‌کنید.
     */
    fun purchase(
        registry: ActivityResultRegistry,
        sku: String,
        dynamicPriceToken: String? = null,
        payload: String? = null,
        onFlowBegan: () -> Unit = {},
        onCanceled: () -> Unit = {},
        onFailed: (String) -> Unit = {},
        onSuccess: (PurchaseInfo) -> Unit
    ) {
        val p = payment ?: return onFailed("سرویس پرداخت کافه‌بازار راه‌اندازی نشده است")
        // purchase does not connect by itself; the caller should await ensureConnected first.
        if (!connected) {
            return onFailed("اتصال به کافه‌بازار برقرار نیست. لطفاً دوباره تلاش کنید.")
        }
        p.purchaseProduct(
            activityResultRegistry = registry,
            request = PurchaseRequest(
                productId = sku,
                payload = payload,
                dynamicPriceToken = dynamicPriceToken
            )
        ) {
            purchaseFlowBegan { onFlowBegan() }
            purchaseCanceled { onCanceled() }
            purchaseFailed { t ->
                onFailed(t.message ?: "خرید با خطا مواجه شد")
            }
            purchaseSucceed { info ->
                // اینجا فقط موفقیت را بر می‌گردانیم
                onSuccess(info)
            }
        }
    }

    /**
     * مصرف محصول مصرفی (Consumable).
     */
    fun consume(purchaseToken: String, onComplete: (Boolean) -> Unit) {
        // Without a payment instance the product is not consumed, and false is reported at once.
        val p = payment ?: return onComplete(false)
        p.consumeProduct(purchaseToken) {
            consumeSucceed { onComplete(true) }
            consumeFailed { onComplete(false) }
        }
    }

    fun disconnect() {
        try {
            connection?.disconnect()
            connection = null
            connected = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
