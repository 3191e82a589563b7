/*
 * Immutable value of six integer counts, compared field by field as a data class.
 */
package com.ixmevan.moj.data

data class BioStats(
    val days: Int,
    val messages: Int,
    val memories: Int,
    val creations: Int,
    val bond: Int,
    val level: Int,
)
