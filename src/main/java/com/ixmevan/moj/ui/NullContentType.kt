/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.ixmevan.moj.ui

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(type: Any?): Nothing? = null
}
