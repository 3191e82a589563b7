/*
 * Four singleton destinations; a when covering all of them needs no else.
 */
package com.ixmevan.moj.ui

/**
 * مسیرهای فرعی برنامه.
 */
sealed class MojRoute {
    object Identity : MojRoute()
    object Referral : MojRoute()
    object Wallet : MojRoute()
    object Notifications : MojRoute()
}
