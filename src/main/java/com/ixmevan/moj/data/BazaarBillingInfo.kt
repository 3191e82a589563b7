/*
 * Billing setup reply: success flag, RSA public key and the purchasable packages.
 */
package com.ixmevan.moj.data

data class BazaarBillingInfo(
    val ok: Boolean,
    val rsaPublicKey: String,
    val packages: List<BazaarPackage>
)
