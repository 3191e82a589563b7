/*
 * Immutable node record; none of its five fields has a default, so each must be supplied.
 */
package com.ixmevan.moj.data

data class SoulNode(
    val id: String,
    val label: String,
    val fullText: String,
    val type: String,
    val size: Int
)
