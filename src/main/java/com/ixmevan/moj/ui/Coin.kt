package com.ixmevan.moj.ui

/* Currency vocabulary: the unit is the "قطره" (drop),
 * the wallet is the "کیف پول" (purse). */
object Coin {

    /* Unit rendered after a number. */
    const val UNIT = "قطره"

    /* The wallet (کیف پول). */
    const val PURSE = "کیف پول"

    /* Formatted number followed by the unit, e.g. "1.2K قطره". */
    fun amount(n: Int): String {
        return "${format(n)} $UNIT"
    }

    /**
     * String.format uses the default locale for digits and the decimal mark. Negatives print as
     * plain integers.
     */
    fun format(n: Int): String {
        return when {
            n >= 1_000_000 -> String.format("%.1fM", n / 1_000_000f)
            // No decimal from 10,000 up: 12,345 gives "12K", and 999,999 rounds to "1000K".
            n >= 10_000 -> String.format("%.0fK", n / 1_000f)
            n >= 1_000 -> String.format("%.1fK", n / 1_000f)
            else -> n.toString()
        }
    }
}
