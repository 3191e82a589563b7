/*
 * Pairs a required success flag and message with a code that defaults to empty.
 */
package com.ixmevan.moj.data

data class DropResult(
    val ok: Boolean,
    val message: String,
    val code: String = ""
)
