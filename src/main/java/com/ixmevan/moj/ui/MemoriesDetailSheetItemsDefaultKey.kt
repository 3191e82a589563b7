package com.ixmevan.moj.ui

/**
 * Ignores its argument and always returns null, for any input.
 */
internal object MemoriesDetailSheetItemsDefaultKey : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
