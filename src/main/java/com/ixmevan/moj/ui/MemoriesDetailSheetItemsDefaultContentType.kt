package com.ixmevan.moj.ui

/**
 * Ignores its argument and always returns null, for any input.
 */
internal object MemoriesDetailSheetItemsDefaultContentType : Function1<Any?, Any?> {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
