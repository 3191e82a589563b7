// Stand-in for Cafe Bazaar's billing library (Poolakey), which is not available here.
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(val securityCheck: SecurityCheck, val showTestingScreen: Boolean = false)

sealed class SecurityCheck {
    class Enable(val rsaPublicKey: String) : SecurityCheck()
}
