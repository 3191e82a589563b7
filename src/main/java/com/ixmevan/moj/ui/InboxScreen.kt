/*
 * Shows the inbox screen, which lists the i-log entries from the given ChatUiState and tracks
 * which ones the user has opened. Read status lives in a string set in private SharedPreferences,
 * loaded once into Compose state and rewritten whenever a row is clicked. Each entry is matched to
 * that set through the keyOf extension, so the unread count, the row dots and the unread filter
 * all depend on the same key. A chip pair switches between all entries and unread ones, three stat
 * cards summarise the state, and the bottom bar sits below the scrolling area.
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmevan.moj.data.ChatUiState
import com.ixmevan.moj.data.ILogEntry

/**
 * صندوق رویدادها — گزارش رویدادهای ثبت‌شده در i-log شخصیت.
 * «رویداد جدید» فقط تا وقتی کاربر روی آن کلیک نکرده و آن را خوانده علامت می‌خورد.
 */
@Composable
fun InboxScreen(state: ChatUiState, onNav: (Int) -> Unit) {
    val context = LocalContext.current
    // The preferences handle is remembered so that it is not looked up again on every
    // recomposition.
    val prefs = remember { context.getSharedPreferences("moj_prefs", android.content.Context.MODE_PRIVATE) }
    // The stored set is read only on first composition, and a null result falls back to an empty
    // set. Later clicks replace the whole Set value instead of mutating it, which is what lets
    // Compose notice the change.
    val readKeys = remember { mutableStateOf(prefs.getStringSet("inbox_read", emptySet<String>()) ?: emptySet()) }
    // The filter choice is kept only in memory, so it starts again at "all" whenever the screen
    // enters composition afresh.
    val showUnreadOnly = remember { mutableStateOf(false) }
    val all = state.iLogList
    // The unread list is recomputed on every recomposition from the current entries and read keys.
    // Any entry whose key is already in the set counts as read, even if another entry with the
    // same key was the one clicked.
    val unread = all.filter { it.keyOf() !in readKeys.value }
    val items = if (showUnreadOnly.value) unread else all

    Box(
        modifier = Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(MojColors.bg, MojColors.bgSoft, MojColors.bg))),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // weight(1f) gives the scrolling content all the height left over by the bottom bar
            // column, so the bar stays pinned while the list scrolls.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                    .padding(horizontal = MojToken.Space.Gutter),
            ) {
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(36.dp).clip(RoundedCornerShape(12.dp))
                            .background(MojColors.stroke.copy(alpha = 0.4f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        MojIcon(MojGlyph.Bell, size = 17.dp, color = MojColors.accent, strokeWidth = 1.3f)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text("صندوق", color = MojColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (unread.isEmpty()) "همه‌چیز خوانده شده" else "${unread.size} رویداد تازه",
                            color = MojColors.textSecondary, fontSize = 11.sp,
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                // The three cards share the row equally because each one gets weight(1f). Their
                // values come from the gallery size, the companion's bondScore and the total entry
                // count.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    InboxStatCard(label = "یادگاری", value = state.galleryList.size.toString(), glyph = MojGlyph.Gallery, modifier = Modifier.weight(1f))
                    InboxStatCard(label = "پیوند", value = state.companion.bondScore.toString(), glyph = MojGlyph.Soul, modifier = Modifier.weight(1f))
                    InboxStatCard(label = "رویداد", value = all.size.toString(), glyph = MojGlyph.Scroll, modifier = Modifier.weight(1f))
                }
                Spacer(Modifier.height(18.dp))

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    InboxChip("همه (${all.size})", selected = !showUnreadOnly.value) { showUnreadOnly.value = false }
                    InboxChip("خوانده‌نشده (${unread.size})", selected = showUnreadOnly.value) { showUnreadOnly.value = true }
                }
                Spacer(Modifier.height(12.dp))

                // The empty message depends on the filter. With the unread filter on and every
                // entry read, it says there is nothing unread rather than that nothing has been
                // recorded.
                if (items.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                            .background(MojColors.card)
                            .border(1.dp, MojColors.stroke, RoundedCornerShape(18.dp))
                            .padding(20.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (showUnreadOnly.value) "رویداد خوانده‌نشده‌ای نیست" else "هنوز رویدادی ثبت نشده",
                            color = MojColors.textSecondary, fontSize = 12.sp,
                        )
                    }
                } else {
                    // Rows are built with forEach inside a verticalScroll Column, so every entry
                    // is composed at once rather than lazily.
                    items.forEach { entry ->
                        InboxRow(
                            content = entry.content,
                            time = entry.time,
                            mood = entry.mood,
                            isUnread = entry.keyOf() !in readKeys.value,
                            onClick = {
                                val updated = readKeys.value + entry.keyOf()
                                readKeys.value = updated
                                prefs.edit().putStringSet("inbox_read", updated).apply()
                            },
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
            // This column is outside the scrolling area and carries navigation-bar inset padding,
            // so the bottom bar stays above the system navigation.
            Column(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp),
            ) {
                MojBottomBar(3, onNav)
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * The key is the entry's time, a bar, then at most the first 24 characters of its content. For
 * example, time "09:15" with content "Good morning" gives "09:15|Good morning", and longer content
 * is cut at 24 characters. Two entries with the same time and the same opening text therefore
 * share one read state.
 */
private fun ILogEntry.keyOf() = "$time|${content.take(24)}"

@Composable
private fun InboxStatCard(label: String, value: String, glyph: MojGlyph, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(18.dp))
            .background(MojColors.cardHigh)
            .border(1.dp, MojColors.stroke, RoundedCornerShape(18.dp))
            .padding(horizontal = 12.dp, vertical = 13.dp),
    ) {
        MojIcon(glyph, size = 15.dp, color = MojColors.accent, strokeWidth = 1.2f)
        Spacer(Modifier.height(9.dp))
        Text(value, color = MojColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = MojColors.textSecondary, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun InboxChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.clip(RoundedCornerShape(14.dp))
            .background(if (selected) MojColors.pill else Color.Transparent)
            .border(1.dp, if (selected) MojColors.pill else MojColors.stroke, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 7.dp),
    ) {
        Text(label, color = if (selected) MojColors.pillText else MojColors.textSecondary, fontSize = 11.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable
private fun InboxRow(content: String, time: String, mood: String, isUnread: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(MojColors.card)
            .border(1.dp, MojColors.stroke.copy(alpha = if (isUnread) 1f else 0.6f), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // نقطهٔ خوانده‌نشده
        Box(
            modifier = Modifier.padding(top = 5.dp).size(7.dp).clip(RoundedCornerShape(4.dp))
                .background(if (isUnread) MojColors.accent else Color.Transparent),
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(content, color = MojColors.textPrimary, fontSize = 12.5.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(time, color = MojColors.textTertiary, fontSize = 10.sp)
                // The mood, with its spacer and bullet, appears only when the mood is not blank,
                // so an empty or whitespace-only mood leaves just the time.
                if (mood.isNotBlank()) { Spacer(Modifier.width(8.dp)); Text("• $mood", color = MojColors.textSecondary, fontSize = 10.sp, maxLines = 1) }
            }
        }
    }
}
