package com.ixmevan.moj.data

/**
 * The reply to a profile save; the names are empty when the server sent none.
 */
data class ProfileSaveResult(
    val ok: Boolean,
    val message: String,
    val youMojName: String = "",
    val name: String = "",
    val tagline: String = "",
)
