package com.ixmevan.moj.ui

import com.ixmevan.moj.data.SoulNode

internal class MemoriesDetailSheetItemsKey(
    private val key: Function1<SoulNode, Any>,
    private val items: List<SoulNode>,
) : Function1<Int, Any> {

    /**
     * Maps a list position to its node's key; an out-of-range index throws.
     */
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
