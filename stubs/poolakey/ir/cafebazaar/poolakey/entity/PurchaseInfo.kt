// Stand-in for Cafe Bazaar's billing library (Poolakey), which is not available here.
package ir.cafebazaar.poolakey.entity

class PurchaseInfo(val purchaseToken: String, val orderId: String)
