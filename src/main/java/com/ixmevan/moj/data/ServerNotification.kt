/*
 * Immutable notification record; its defaults give an unread entry of type "info" with empty text
 * fields.
 */
package com.ixmevan.moj.data

data class ServerNotification(
    val id: Int = 0,
    val title: String = "",
    val message: String = "",
    val url: String = "",
    val type: String = "info",
    val createdAt: String = "",
    val isRead: Boolean = false
)
