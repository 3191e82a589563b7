// Stand-in for Cafe Bazaar's billing library (Poolakey), which is not available here.
// It connects, and every purchase answers unpaid unless a test sets StubStore.paid.
package ir.cafebazaar.poolakey

import android.content.Context
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest

/** The test switch: only tests may set [paid]. A paid purchase carries the token "stub-<productId>". */
object StubStore {
    @JvmStatic var paid = false
}

class Connection {
    fun disconnect() {}
}

class ConnectionCallback {
    internal var succeed: () -> Unit = {}
    fun connectionSucceed(block: () -> Unit) { succeed = block }
    fun connectionFailed(block: (Throwable) -> Unit) {}
    fun disconnected(block: () -> Unit) {}
}

class PurchaseCallback {
    internal var began: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    internal var succeed: (PurchaseInfo) -> Unit = {}
    fun purchaseFlowBegan(block: () -> Unit) { began = block }
    fun purchaseCanceled(block: () -> Unit) {}
    fun purchaseFailed(block: (Throwable) -> Unit) { failed = block }
    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { succeed = block }
}

class ConsumeCallback {
    internal var succeed: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    fun consumeSucceed(block: () -> Unit) { succeed = block }
    fun consumeFailed(block: (Throwable) -> Unit) { failed = block }
}

@Suppress("UNUSED_PARAMETER")
class Payment(context: Context, paymentConfiguration: PaymentConfiguration) {
    /**
     * Reports success at once, unlike Poolakey, which binds to Bazaar's service and can call
     * connectionFailed instead.
     */
    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        ConnectionCallback().apply(callback).succeed()
        return Connection()
    }

    /**
     * Opens no Bazaar purchase screen and never calls purchaseCanceled, unlike Poolakey, which
     * reports a user's cancel there.
     */
    fun purchaseProduct(activityResultRegistry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) {
        val c = PurchaseCallback().apply(callback)
        c.began()
        if (StubStore.paid) c.succeed(PurchaseInfo("stub-${request.productId}", "stub-order-${request.productId}"))
        else c.failed(IllegalStateException("Bazaar billing is not available here"))
    }

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val c = ConsumeCallback().apply(callback)
        if (StubStore.paid) c.succeed() else c.failed(IllegalStateException("Bazaar billing is not available here"))
    }
}
