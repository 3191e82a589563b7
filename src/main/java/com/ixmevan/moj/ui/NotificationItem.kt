/*
 * Shows one notification as a capsule and routes its read, dismiss and action callbacks to the
 * view model by the notification's id. An action first marks it read and then opens the link with
 * ACTION_VIEW. Links not starting with "http" (which also covers "https") get MojApi.BASE_URL
 * prepended, and runCatching swallows any launch failure.
 */
package com.ixmevan.moj.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.data.MojApi
import com.ixmevan.moj.data.ServerNotification

/** یک ردیف اعلان؛ لینک‌های نسبی به آدرس سرور افزوده می‌شوند */
@Composable
internal fun LazyItemScope.NotificationItem(
    items: List<ServerNotification>,
    index: Int,
    viewModel: ChatViewModel,
    context: Context
) {
    // The index must lie within items, or this lookup throws.
    val notif = items[index]
    NotificationCapsule(
        notification = notif,
        onMarkRead = { viewModel.markNotificationRead(notif.id) },
        onDismiss  = { viewModel.dismissNotification(notif.id) },
        onAction   = { url ->
            viewModel.markNotificationRead(notif.id)
            val fullUrl = if (url.startsWith("http")) url else MojApi.BASE_URL + url
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl))) }
        }
    )
}
