package com.ixmevan.moj.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixmevan.moj.data.SoulNode

internal class MemoriesDetailSheetItemContent(
    private val items: List<SoulNode>,
) {

    // Renders the memory card for the item at the given position.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must lie within items, else the lookup throws; the node is fetched on every call.
        val node: SoulNode = items[index]
        MemoryCardItem(node)
    }
}
