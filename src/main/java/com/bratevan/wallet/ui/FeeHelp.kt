package com.bratevan.wallet.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.BscAdapter
import com.bratevan.wallet.chain.Codec
import com.bratevan.wallet.chain.TronAdapter
import com.bratevan.wallet.ui.theme.Tv
import java.math.BigInteger

/**
 * The screen explaining the network fee coin [Screen.FeeHelp] and the ways to get it.
 *
 * The shortfall rows appear only when the amount needed is known; otherwise only the
 * explanation, the address, and the copy button are shown.
 */
@Composable
fun FeeHelpScreen(vm: WalletViewModel, s: Screen.FeeHelp) {
    val c = Tv.c
    val clipboard = LocalClipboardManager.current

    // The chain the coin is deposited on, and the address that receives it.
    val chainIdx = s.home.addresses.indexOfFirst { it.chain.id == s.chainId }.coerceAtLeast(0)
    // When no address matches s.chainId, indexOfFirst gives -1 and the coercion falls back to the
    // first address, so the list must hold at least one address.
    val ah = s.home.addresses[chainIdx]
    val coin = ah.chain
    val sym = coin.nativeSymbol
    // What is loaded on this chain now, and how much more is needed when the shortfall is known.
    val loaded = vm.loadedBalances(coin.id)
    val havePlain = loaded?.native
    val needPlain = s.need
    // Shortfall exists only when both amounts are known and the need is strictly larger, e.g. need
    // 15 and have 4 base units gives 11. An equal or larger balance gives null and hides the
    // missing row.
    val shortfall = if (needPlain != null && havePlain != null && needPlain > havePlain) {
        needPlain.subtract(havePlain)
    } else null

    // Not keyed, so once set the label stays copied until this screen leaves composition.
    var copied by remember { mutableStateOf(false) }
    val back = { vm.goTo(s.back) }
    // System back goes to the same s.back as the top bar and the bottom button.
    BackHandler(onBack = back)

    val isTron = coin.id == TronAdapter.id

    TvPage(header = { TopBar(back, tr(R.string.fee_explain_title)) },
        footer = {
            TvButton(tr(R.string.back), onClick = back, modifier = Modifier.fillMaxWidth(),
                kind = BtnKind.SECONDARY)
        }) {

        // ── Ways to pay this fee ────────────────────────────────────────────────────────────
        // Shown only when the network has a fee sponsor.
        if (coin.network.sponsor != null) {
            SectionLabel(tr(R.string.fx_methods))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.card)
                    .padding(horizontal = 16.dp, vertical = 4.dp)
            ) {
                // The rent option is offered only on TRON, and the USDT text differs between TRON
                // and the other chains.
                if (isTron) MethodRow(tr(R.string.pay_rent), tr(R.string.fx_rent))
                MethodRow(tr(R.string.pay_usdt),
                    if (isTron) tr(R.string.fx_usdt_tron, sym) else tr(R.string.fx_usdt_evm, sym))
                MethodRow(tr(R.string.pay_native, sym), tr(R.string.fx_native, sym), last = true)
            }
        }

        SectionLabel(tr(R.string.fee_help_link, sym))
        // What is in the wallet versus what the action needs. The need and missing rows are
        // hidden when they do not apply rather than shown blank.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.card)
                .padding(horizontal = 16.dp, vertical = 6.dp)
        ) {
            // A null amount shows a dash instead of a number.
            fun fmt(v: BigInteger?) =
                if (v == null) "—" else "${fmtUnits(v, coin.nativeDecimals)} $sym"
            AmountRow(tr(R.string.fee_help_have), fmt(havePlain))
            if (needPlain != null) {
                AmountRow(tr(R.string.fee_help_need), fmt(needPlain))
            }
            if (shortfall != null) {
                AmountRow(tr(R.string.fee_help_missing), fmt(shortfall), bad = true)
            }
        }
        Spacer(Modifier.height(4.dp))
        SectionLabel(tr(R.string.fee_help_way1, sym))
        Text(tr(R.string.fee_help_way1_body, sym, coin.networkName), color = c.sub, fontSize = 14.sp, lineHeight = 22.sp)
        Spacer(Modifier.height(10.dp))
        // The address itself, laid out left to right.
        Text(ah.address, Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.card)
            .padding(14.dp).testTag("fee_help_address"),
            color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp, style = LtrText)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            TvButton(tr(if (copied) R.string.copied else R.string.copy_address),
                modifier = Modifier.weight(1f).testTag("fee_help_copy"), onClick = {
                clipboard.setText(AnnotatedString(ah.address))
                copied = true
            })
            // Uses the same chainIdx as the shown address, including the fallback to the first
            // address.
            TvButton(tr(R.string.fee_help_qr), modifier = Modifier.weight(1f),
                kind = BtnKind.SECONDARY, onClick = { vm.openReceive(s.home, chainIdx) })
        }

        // Way 2: a transfer from another account, when there is one. Each row shows a spinner
        // until its balance is known.
        val others = vm.accounts.filter { it.index != vm.currentAccount }
        // The current account is excluded by index, so with a single account this whole section is
        // hidden.
        if (others.isNotEmpty()) {
            SectionLabel(tr(R.string.fee_help_way2, sym))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.card)
                    .padding(vertical = 4.dp)
            ) {
                others.forEach { acc ->
                    val balance = vm.otherNative[acc.index]
                    // An account counts as seen once it has an entry, even one with no balance.
                    // The spinner shows only while an account is unseen and the fetch is not done;
                    // every other missing balance shows a dash.
                    val seen = acc.index in vm.otherNative
                    // Only a strictly positive balance makes the row tappable and adds the
                    // chevron; zero and unknown balances stay inert.
                    val canSend = balance != null && balance.signum() > 0
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 60.dp)
                            .then(if (canSend) {
                                // The transfer targets this screen's chain, not the other
                                // account's chain list.
                                Modifier.clickable { vm.fundFromAccount(acc.index, coin.id) }
                            } else Modifier)
                            .testTag("fee_from_${acc.index}").padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Seeded from that account's addresses, so each row's avatar matches the
                        // account it names.
                        Avatar(avatarSeed(vm.addressesOf(acc.index)), acc.avatar, 32.dp)
                        Spacer(Modifier.width(12.dp))
                        MiddleEllipsisText(vm.accountLabel(acc), Modifier.weight(1f),
                            color = c.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        when {
                            !seen && !vm.otherNativeDone -> CircularProgressIndicator(
                                Modifier.size(16.dp), strokeWidth = 2.dp, color = c.accent)
                            balance == null -> Text("—", color = c.sub, fontSize = 13.sp)
                            // The amount is the answer to “can I tap this row”: a zero balance row
                            // is dimmed and points nowhere.
                            else -> Text("${fmtUnits(balance, coin.nativeDecimals)} $sym",
                                color = if (canSend) c.text else c.sub, fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold, style = LtrText)
                        }
                        if (canSend) {
                            Icon(painterResource(R.drawable.ic_chevron_right), null, tint = c.sub,
                                modifier = Modifier.padding(start = 6.dp).size(16.dp))
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(tr(R.string.fee_help_way2_note), color = c.sub, fontSize = 12.sp, lineHeight = 18.sp)
        }

        // The BSC line is omitted on BSC itself, and the TRON line is TRON-only.
        SectionLabel(tr(R.string.fx_save))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            StatusLine(R.drawable.ic_check, tr(R.string.fee_per_tx_note), c.sub)
            // Hidden on BSC itself.
            if (coin.id != BscAdapter.id) {
                StatusLine(R.drawable.ic_check, tr(R.string.fx_save_bep20), c.sub)
            }
            if (isTron) {
                StatusLine(R.drawable.ic_check, tr(R.string.fee_help_tron_note), c.sub)
            }
        }

        Spacer(Modifier.height(14.dp))
        StatusLine(R.drawable.ic_alert, tr(R.string.fee_help_network_note, coin.networkName), c.sub)
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Shared by the amount rows and the other-account rows so both use the chain's native decimals and
 * the same grouping.
 */
private fun fmtUnits(v: BigInteger, dec: Int): String {
    return Codec.groupThousands(Codec.formatUnits(v, dec))
}

/** One labelled amount row; [bad] marks the missing amount red. */
@Composable
private fun AmountRow(label: String, value: String, bad: Boolean = false) {
    val c = Tv.c
    Row(Modifier.fillMaxWidth().heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = c.sub, fontSize = 14.sp)
        Text(value, color = if (bad) c.bad else c.text, fontSize = 15.sp,
            fontWeight = if (bad) FontWeight.ExtraBold else FontWeight.SemiBold, style = LtrText)
    }
}

/** One payment way: a short title and a description of what it does. */
@Composable
private fun MethodRow(title: String, sub: String, last: Boolean = false) {
    val c = Tv.c
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Text(title, color = c.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        Text(sub, color = c.sub, fontSize = 13.sp, lineHeight = 19.sp)
    }
    // The divider is emitted after the Column, so it lands in the caller's Column between rows;
    // last suppresses it under the final row.
    if (!last) Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
}
