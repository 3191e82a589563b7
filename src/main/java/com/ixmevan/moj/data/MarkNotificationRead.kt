/*
 * Marks a notification read on the server and mirrors that locally only when the call reports
 * success.
 */
package com.ixmevan.moj.data

suspend fun ChatViewModel.markNotificationRead(id: Int) {
    try {
        val success = MojApi.markNotificationRead(id)
        if (success) {
            val newList = _notifications.value.map { if (it.id == id) it.copy(isRead = true) else it }
            _notifications.value = newList
            // Recounting from the list means a repeated call for the same id leaves the count
            // unchanged.
            _unreadNotificationCount.value = newList.count { !it.isRead }
        }
    } catch (e: Exception) { e.printStackTrace() }
}
