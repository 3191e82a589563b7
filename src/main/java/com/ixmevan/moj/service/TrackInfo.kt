package com.ixmevan.moj.service

/**
 * مدل اطلاعاتی پخش فعلی
 */
data class TrackInfo(
    val key: String, // کلید پخش (کوئری یا عنوان و هنرمند)
    val title: String,
    val artist: String,
    val query: String,
    val url: String
)
