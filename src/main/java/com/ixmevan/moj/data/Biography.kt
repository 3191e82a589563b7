/*
 * Bundles a name, a BioStats and an ordered list of BioChapter entries into one value.
 */
package com.ixmevan.moj.data

data class Biography(
    val name: String,
    val stats: BioStats,
    val chapters: List<BioChapter>,
)
