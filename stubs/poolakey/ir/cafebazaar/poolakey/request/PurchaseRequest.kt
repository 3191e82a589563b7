// Stand-in for Cafe Bazaar's billing library (Poolakey), which is not available here.
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String, val payload: String? = null, val dynamicPriceToken: String? = null)
