package com.ixmevan.moj.ui

import com.ixmevan.moj.data.SoulNode

internal class MemoriesDetailSheetItemsContentType(
    private val contentType: Function1<SoulNode, Any?>,
    private val items: List<SoulNode>,
) : Function1<Int, Any?> {

    /**
     * Maps a list position to its node's content type, which may be null.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
