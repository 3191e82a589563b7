/*
 * Builds the wallet screen, the referral screen and the page and card frames they share.
 * WalletPage reads uiState and drop from ChatViewModel and keeps only the typed field values and
 * the shop flag locally. Each button calls a view-model action, and the outcome comes back through
 * those flows and through the walletMsg text that WalletMsg shows at the top. The economy-keyed
 * effect reloads the drop state after economy changes, and ShopDialog is drawn outside the
 * scrolling page when the shop flag is set. ReferralPage loads referral info, then shows
 * ShopReferralSection in the same SubPage frame.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.data.DropState

/**
 * Short alias so the many label lambdas from WalletTabComposables stay readable at their call
 * sites.
 */
private typealias W = WalletTabComposables

/**
 * کیف پول: موجودی قطره، پاداش روزانه و مأموریت‌ها، انتقال، کارت هدیه و شارژ از فروشگاه.
 */
@Composable
fun WalletPage(viewModel: ChatViewModel, onBack: () -> Unit, onRoute: (MojRoute) -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val dropState by viewModel.drop.collectAsState()
    // Until loadDrop delivers, a null drop state falls back to DropState defaults, so the balance,
    // limits and gift list render from those defaults.
    val d = dropState ?: DropState()
    val economy = state.economy
    // These are plain remember values, so typed text and the shop flag are dropped whenever the
    // page leaves composition.
    var showShop by remember { mutableStateOf(false) }
    var transferTo by remember { mutableStateOf("") }
    var transferAmount by remember { mutableStateOf("") }
    var giftAmount by remember { mutableStateOf("") }
    var redeemCode by remember { mutableStateOf("") }

    // Runs once per entry. The economy-keyed effect below also fires on first composition, so the
    // drop state is loaded at entry as well as after each economy change.
    LaunchedEffect(Unit) { viewModel.refreshEconomy() }
    // Bonus and quest claims refresh only the economy, so the drop balance is reloaded after them.
    LaunchedEffect(economy) { viewModel.loadDrop() }

    SubPage(Coin.PURSE, onBack) {
        WalletMsg(viewModel)

        WalletCard {
            Text(Coin.amount(d.balance), color = MojColors.accent, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(
                if (d.state == "asleep") "همدمت خوابیده" else "همدمت بیدار است",
                color = MojColors.textSecondary, fontSize = 12.sp,
            )
            // Sets the flag read at the end of the page, which opens ShopDialog over the whole
            // screen.
            Button(
                onClick = { showShop = true },
                colors = ButtonDefaults.buttonColors(containerColor = MojColors.accent),
                content = W.topUpLabel,
            )
            // The wake button, with its cost from the drop state, appears only while the companion
            // is asleep.
            if (d.state == "asleep") {
                TextButton(onClick = { viewModel.wakeCompanion() }) {
                    Text("بیدار کن (${Coin.amount(d.wakeCost)})", color = MojColors.accent, fontSize = 12.sp)
                }
            }
        }

        WalletCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("پاداش روزانه", color = MojColors.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                if (economy.dailyBonusClaimed) {
                    Text("گرفته شد ✓", color = MojColors.success, fontSize = 12.sp)
                } else {
                    Button(
                        onClick = { viewModel.claimDailyBonus() },
                        colors = ButtonDefaults.buttonColors(containerColor = MojColors.success),
                        content = W.claimDailyBonusLabel,
                    )
                }
            }
            // Each quest shows a tick once claimed and a claim button once complete. A quest that
            // is neither claimed nor complete shows only its progress text, for example "title
            // (2/5) • reward".
            economy.quests.forEach { q ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${q.title} (${q.progress}/${q.target}) • ${Coin.amount(q.reward)}",
                        color = MojColors.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f),
                    )
                    if (q.claimed) {
                        Text("✓", color = MojColors.success, fontSize = 12.sp)
                    } else if (q.complete) {
                        Button(
                            onClick = { viewModel.claimQuest(q.key) },
                            colors = ButtonDefaults.buttonColors(containerColor = MojColors.success),
                            content = W.claimQuestLabel,
                        )
                    }
                }
            }
        }

        WalletCard {
            // Edits longer than 8 characters are rejected. The Number keyboard is only a hint, and
            // no digit filter is applied here.
            OutlinedTextField(
                value = transferTo,
                onValueChange = { if (it.length <= 8) transferTo = it },
                label = W.transferToLabel,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = mojOutlinedTextFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            // Non-digits are stripped on every edit. The min and max appear only in the label; the
            // button checks just that the amount is non-empty.
            OutlinedTextField(
                value = transferAmount,
                onValueChange = { transferAmount = it.filter(Char::isDigit) },
                label = { Text("تعداد قطره (${d.transferMin} تا ${d.transferMax})", fontSize = 11.sp) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = mojOutlinedTextFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            // Enabled only with exactly 8 characters in the id field and a non-empty amount. A
            // digit string too large for Int, such as "99999999999", makes toIntOrNull return
            // null, so 0 is sent.
            Button(
                onClick = { viewModel.transferDrop(transferTo.trim(), transferAmount.toIntOrNull() ?: 0) },
                enabled = transferTo.length == 8 && transferAmount.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = MojColors.cardHigh),
                content = W.transferLabel,
            )
        }

        WalletCard {
            // Same digit filter and Int fallback to 0 as the transfer amount; the button needs
            // only a non-empty value.
            OutlinedTextField(
                value = giftAmount,
                onValueChange = { giftAmount = it.filter(Char::isDigit) },
                label = W.giftAmountLabel,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = mojOutlinedTextFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = { viewModel.createGift(giftAmount.toIntOrNull() ?: 0) },
                enabled = giftAmount.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = MojColors.cardHigh),
                content = W.createGiftLabel,
            )
            // Each gift in the drop state is listed with its code, amount and a cancel button that
            // sends that code.
            d.gifts.forEach { g ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(g.code, color = MojColors.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    Text(Coin.amount(g.amount), color = MojColors.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { viewModel.cancelGift(g.code) }) {
                        Text("لغو", color = MojColors.danger, fontSize = 12.sp)
                    }
                }
            }
            // The redeem code accepts any text and is trimmed only when sent, so a code of spaces
            // alone keeps the button disabled.
            OutlinedTextField(
                value = redeemCode,
                onValueChange = { redeemCode = it },
                label = W.redeemCodeLabel,
                singleLine = true,
                colors = mojOutlinedTextFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = { viewModel.redeemGift(redeemCode.trim()) },
                enabled = redeemCode.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = MojColors.cardHigh),
                content = W.redeemLabel,
            )
        }

        // Leaves the wallet through onRoute instead of opening a dialog.
        TextButton(onClick = { onRoute(MojRoute.Referral) }) {
            Text("🤝 دعوت دوستان", color = MojColors.accent, fontSize = 13.sp)
        }
    }

    // Placed outside SubPage so it is drawn over the page, not inside the scroll. Dismissing
    // clears the flag.
    if (showShop) ShopDialog(viewModel, onDismiss = { showShop = false })
}

/**
 * دعوت دوستان: کد معرف، کپی و ارسال آن، و ثبت کد معرف یک دوست.
 */
@Composable
fun ReferralPage(viewModel: ChatViewModel, onBack: () -> Unit) {
    // Loads referral info once per entry; the section then shows whatever the view model holds.
    LaunchedEffect(Unit) { viewModel.loadReferralInfo() }
    SubPage("دعوت دوستان", onBack) { ShopReferralSection(viewModel) }
}

/** A scrolling page with a back button and a title. */
@Composable
private fun SubPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The whole page scrolls through verticalScroll, so content must not include a vertically
    // scrolling lazy list, which would get unbounded height.
    Column(
        Modifier.fillMaxSize().background(MojColors.bg).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircleBack(onBack)
            Spacer(Modifier.width(12.dp))
            Text(title, color = MojColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        content()
    }
}

/**
 * Rounded card with 16 dp padding and 8 dp between children, shared by every wallet section.
 */
@Composable
private fun WalletCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(MojColors.card).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** پیام کیف پول و فروشگاه؛ با لمس پاک می‌شود. */
@Composable
internal fun WalletMsg(viewModel: ChatViewModel) {
    // Nothing is shown while the message is null. Tapping the message calls clearWalletMsg, which
    // removes it once the flow emits null.
    val msg by viewModel.walletMsg.collectAsState()
    msg?.let {
        Text(
            it,
            color = MojColors.textPrimary,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MojColors.cardHigh)
                .clickable { viewModel.clearWalletMsg() }.padding(12.dp),
        )
    }
}
