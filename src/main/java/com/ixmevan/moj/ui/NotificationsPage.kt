/*
 * Shows the server notification list and the card used for a single notification.
 * NotificationsPage collects the notification list and unread count from ChatViewModel and
 * triggers a load each time it enters composition. Mark-all-read, clear-all and per-row work go
 * back to the view model, and the results return through the same flows. NotificationCapsule
 * itself holds no state: it reports mark-read, dismiss and link taps through its three callbacks.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.data.MojApi
import com.ixmevan.moj.data.ServerNotification

/** صفحهٔ اعلان‌های سرور (MojRoute.Notifications) */
@Composable
fun NotificationsPage(viewModel: ChatViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Both values recompose the page whenever the view model emits, so actions such as mark-all
    // show their result without any local bookkeeping.
    val notifications by viewModel.notifications.collectAsState()
    val unread by viewModel.unreadNotificationCount.collectAsState()
    // Keyed on Unit, so the load runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadNotifications() }

    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(MojColors.bg, MojColors.bgSoft, MojColors.bg)))
            .statusBarsPadding()
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircleBack(onBack)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("اعلان‌ها", color = MojColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                // The subtitle reports the unread count when it is above zero, and an all-read
                // message otherwise.
                Text(
                    if (unread > 0) "$unread خوانده‌نشده" else "همه‌چیز خوانده شده",
                    color = MojColors.textSecondary, fontSize = 11.sp,
                )
            }
            // The mark-all action appears only while something is unread, so it disappears once
            // the count reaches 0.
            if (unread > 0) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.dp, MojColors.stroke, RoundedCornerShape(10.dp))
                        .clickable { viewModel.markAllNotificationsRead() },
                ) { markAllReadLabel() }
            }
        }
        Spacer(Modifier.height(14.dp))
        // With an empty list only the placeholder is shown, which also hides the clear-all row
        // because that row lives inside the list.
        if (notifications.isEmpty()) {
            Text("اعلانی نیست", color = MojColors.textSecondary, fontSize = 12.sp)
        } else {
            // weight(1f) gives the list the remaining height under the header, so it scrolls
            // within the page instead of growing past it.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by notification id, so their state follows the item when others
                // are removed. LazyColumn rejects duplicate keys, so ids must be unique within the
                // list.
                items(notifications.size, key = { notifications[it].id }) { index ->
                    NotificationItem(notifications, index, viewModel, context)
                }
                // Clear-all is the last list item, so it scrolls with the notifications and is
                // reached only at the end.
                item {
                    Text(
                        "پاک کردن همه",
                        Modifier.fillMaxWidth().clickable { viewModel.clearAllNotifications() }.padding(14.dp),
                        color = MojColors.textTertiary, fontSize = 11.5.sp,
                    )
                }
            }
        }
    }
}

/** یک اعلان: لمس = خوانده شد، ✕ = کنار گذاشتن، دکمه = باز کردن لینک */
@Composable
fun NotificationCapsule(
    notification: ServerNotification,
    onMarkRead: () -> Unit,
    onDismiss: () -> Unit,
    onAction: (String) -> Unit,
) {
    // A read notification gets a fainter border at 0.6 alpha. Tapping the card calls onMarkRead
    // only while it is unread, so a second tap does nothing.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MojColors.card)
            .border(1.dp, MojColors.stroke.copy(alpha = if (notification.isRead) 0.6f else 1f), RoundedCornerShape(18.dp))
            .clickable { if (!notification.isRead) onMarkRead() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A read item keeps its dot as transparent instead of removing it, so titles stay
            // aligned across read and unread rows.
            Box(
                Modifier.size(7.dp).clip(RoundedCornerShape(4.dp))
                    .background(if (notification.isRead) Color.Transparent else MojColors.accent),
            )
            Spacer(Modifier.width(8.dp))
            // The title takes the leftover width, pushing the time and ✕ to the row's end.
            Text(
                notification.title, Modifier.weight(1f),
                color = MojColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            Text(MojApi.formatMessageTime(notification.createdAt), color = MojColors.textTertiary, fontSize = 10.sp)
            // ✕ has its own clickable, which takes the tap, so dismissing does not also go through
            // the card's mark-read handler.
            Text(
                "✕",
                Modifier.clickable { onDismiss() }.padding(start = 10.dp),
                color = MojColors.textSecondary, fontSize = 13.sp,
            )
        }
        if (notification.message.isNotBlank()) {
            Spacer(Modifier.height(5.dp))
            Text(notification.message, color = MojColors.textSecondary, fontSize = 12.sp, lineHeight = 18.sp)
        }
        // The action button appears only for a non-blank url, and that url is passed to onAction
        // unchanged.
        if (notification.url.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { onAction(notification.url) },
                colors = ButtonDefaults.buttonColors(containerColor = MojColors.accent),
                content = viewAndActLabel,
            )
        }
    }
}
