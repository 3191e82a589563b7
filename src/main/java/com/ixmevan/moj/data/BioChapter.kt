/*
 * Immutable value of five strings describing one chapter; data class equality compares them all.
 */
package com.ixmevan.moj.data

data class BioChapter(
    val kind: String,
    val title: String,
    val body: String,
    val date: String,
    val mediaUrl: String,
)
