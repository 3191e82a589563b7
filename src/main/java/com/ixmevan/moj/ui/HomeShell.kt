package com.ixmevan.moj.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixmevan.moj.data.ChatUiState
import com.ixmevan.moj.data.ChatViewModel

/** Tab numbers are positions here: home 0, chat 1, me 2, inbox 3, as MojTabs names them. */
private val TAB_KEYS = listOf("home", "chat", "me", "inbox")

/** نوار پایین: فقط زبانه‌هایی که MojTabs.enabled روشن گذاشته. */
@Composable
fun MojBottomBar(selected: Int, onNav: (Int) -> Unit) {
    val tabs = listOf(MojGlyph.Home to "خانه", MojGlyph.Chat to "گفتگو", MojGlyph.User to "من", MojGlyph.Bell to "صندوق")
    Row(
        Modifier.fillMaxWidth().height(MojToken.Size.BarHeight).clip(RoundedCornerShape(MojToken.Radius.Pill))
            .background(MojColors.card).border(1.dp, MojColors.stroke, RoundedCornerShape(MojToken.Radius.Pill)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        tabs.forEachIndexed { i, (glyph, label) ->
            if (TAB_KEYS[i] !in MojTabs.enabled) return@forEachIndexed
            val tint = if (i == selected) MojColors.accent else MojColors.textTertiary
            Column(
                Modifier.weight(1f).fillMaxHeight().clickable { onNav(i) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                MojIcon(glyph, size = MojToken.Size.IconSm, color = tint)
                Text(label, color = tint, fontSize = 10.5.sp, fontWeight = if (i == selected) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}

/**
 * Home shell: the enabled tabs, each drawing its own bottom bar, and the MojRoute sub-screens.
 * When the chat tab is disabled, an open chat floats over home until a tab is chosen.
 */
@Composable
fun HomeWithFloatingChat(viewModel: ChatViewModel, entryTab: Int?, openChat: Boolean, onChatOpened: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    var tab by remember(entryTab) { mutableIntStateOf(entryTab ?: 0) }
    var route by remember { mutableStateOf<MojRoute?>(null) }
    var floating by remember { mutableStateOf(false) }
    val chatTab = "chat" in MojTabs.enabled
    val showChat = { route = null; tab = if (chatTab) 1 else 0; floating = !chatTab }
    LaunchedEffect(openChat) { if (openChat) showChat() }
    val onNav: (Int) -> Unit = { tab = it; route = null; floating = false }
    val onRoute: (MojRoute) -> Unit = { route = it }
    val back = { route = null }

    when (route) {
        MojRoute.Notifications -> NotificationsPage(viewModel, back)
        MojRoute.Wallet -> WalletPage(viewModel, back, onRoute)
        MojRoute.Referral -> ReferralPage(viewModel, back)
        else -> when (if (TAB_KEYS[tab] in MojTabs.enabled) tab else 0) {
            1 -> ChatScreen(viewModel, onNav, onChatOpened)
            2 -> MeTab(viewModel, onNav, onRoute)
            3 -> {
                LaunchedEffect(Unit) { viewModel.refreshDiscoverData() }
                InboxScreen(state, onNav)
            }
            else -> if (floating) ChatScreen(viewModel, onNav, onChatOpened) else HomeTab(viewModel, state, onNav, showChat, onRoute)
        }
    }
}

@Composable
private fun HomeTab(viewModel: ChatViewModel, state: ChatUiState, onNav: (Int) -> Unit, onChat: () -> Unit, onRoute: (MojRoute) -> Unit) {
    val unread by viewModel.unreadNotificationCount.collectAsState()
    Column(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(HomeStyle.bgTop, HomeStyle.bgMid, HomeStyle.bgBottom)))
            .statusBarsPadding()
    ) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = MojToken.Space.Gutter),
            verticalArrangement = Arrangement.spacedBy(MojToken.Space.Lg)
        ) {
            Spacer(Modifier.height(MojToken.Space.Sm))
            // Server layout order; hidden modules are left out.
            HomeRegistry.getVisible().forEach { module ->
                when (module) {
                    HomeModule.PRESENCE -> Presence(state, onChat)
                    HomeModule.BENTO -> Bento(state, unread, onChat, onRoute)
                }
            }
        }
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp)) {
            MojBottomBar(0, onNav)
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** The companion: avatar, name, mood and tagline; a tap opens the chat. */
@Composable
private fun Presence(state: ChatUiState, onChat: () -> Unit) {
    val c = state.companion
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(MojToken.Radius.Lg))
            .background(Brush.verticalGradient(listOf(HomeStyle.cardTop, MojColors.card)))
            .border(1.dp, HomeStyle.border, RoundedCornerShape(MojToken.Radius.Lg))
            .clickable(onClick = onChat).padding(MojToken.Space.Lg),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(72.dp).clip(CircleShape).background(MojColors.cardHigh).border(1.5.dp, HomeStyle.gold, CircleShape), contentAlignment = Alignment.Center) {
            val url = c.fullAvatarUrl
            if (url.isNullOrBlank()) MojIcon(MojGlyph.Soul, size = 28.dp, color = HomeStyle.goldSoft)
            else AsyncImage(model = url, contentDescription = c.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Spacer(Modifier.width(MojToken.Space.Md))
        Column(Modifier.weight(1f)) {
            Text(MojIdentity.displayCompanion(c.name), color = HomeStyle.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text("حال: ${c.mood}", color = HomeStyle.gold, fontSize = 12.sp)
            Text(c.tagline, color = HomeStyle.textMuted, fontSize = 11.5.sp, maxLines = 2)
        }
    }
}

/** Shortcuts: chat, wallet, notifications and referral. */
@Composable
private fun Bento(state: ChatUiState, unread: Int, onChat: () -> Unit, onRoute: (MojRoute) -> Unit) {
    val tiles = listOf(
        Triple(MojGlyph.Chat, "گفتگو", "سطح ${state.companion.level}") to onChat,
        Triple(MojGlyph.Purse, Coin.PURSE, Coin.amount(state.economy.balance)) to { onRoute(MojRoute.Wallet) },
        Triple(MojGlyph.Bell, "اعلان‌ها", if (unread > 0) "$unread تازه" else "خوانده شده") to { onRoute(MojRoute.Notifications) },
        Triple(MojGlyph.Gift, "دعوت دوستان", "هدیهٔ قطره") to { onRoute(MojRoute.Referral) }
    )
    Column(verticalArrangement = Arrangement.spacedBy(MojToken.Space.Md)) {
        tiles.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(MojToken.Space.Md)) {
                row.forEach { (tile, onClick) ->
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(MojToken.Radius.Md)).background(MojColors.card)
                            .border(1.dp, HomeStyle.border, RoundedCornerShape(MojToken.Radius.Md))
                            .clickable(onClick = onClick).padding(MojToken.Space.Md)
                    ) {
                        MojIcon(tile.first, size = MojToken.Size.IconSm, color = HomeStyle.gold)
                        Spacer(Modifier.height(MojToken.Space.Sm))
                        Text(tile.second, color = HomeStyle.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                        Text(tile.third, color = HomeStyle.textSoft, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
