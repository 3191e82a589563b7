/*
 * Maps a list index to a content type by applying a per-item function.
 */
package com.ixmevan.moj.ui

private class IndexedContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
