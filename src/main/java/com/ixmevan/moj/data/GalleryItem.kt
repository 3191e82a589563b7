/*
 * Gallery record in which only the id has a default of zero, so the type, url, caption and time
 * must always be supplied.
 */
package com.ixmevan.moj.data

data class GalleryItem(
    val id: Int = 0,
    val type: String,
    val url: String,
    val caption: String,
    val time: String,
)
