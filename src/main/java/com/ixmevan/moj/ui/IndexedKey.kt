/*
 * Maps a list index to a key by applying a per-item key function.
 */
package com.ixmevan.moj.ui

private class IndexedKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
