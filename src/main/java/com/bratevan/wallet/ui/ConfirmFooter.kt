package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.PriceCodec
import com.bratevan.wallet.ui.theme.BratevanColors

/**
 * Footer of the confirm screen: the fee payment choice (native coin, USDT through the sponsor, or
 * TRON energy rent), notices and errors, and the send button. The send asks [auth] with
 * [authPrompt]; an expired sponsor or rent quote is re-quoted first, and the send goes on only
 * when the fee did not jump.
 */
@Composable
fun ConfirmFooter(vm: WalletViewModel, c: BratevanColors, s: Screen.Confirm, auth: AuthGate, authPrompt: String) {
    val chain = s.tx.chain
    // 0 native, 1 USDT (sponsored), 2 rent; only the usable ones are offered.
    val options = listOfNotNull(
        2.takeIf { s.rent != null && s.rentOk },
        1.takeIf { s.sponsor != null && s.sponsorOk },
        0.takeIf { s.nativeOk },
    )
    val labels = listOf(tr(R.string.pay_native, chain.nativeSymbol), tr(R.string.pay_usdt), tr(R.string.pay_rent))
    val chosen = if (s.useRent) 2 else if (s.useSponsor) 1 else 0
    if (options.size > 1) Segmented(
        options,
        selected = chosen,
        label = { labels[it] },
        onSelect = {
            when (it) {
                2 -> vm.setPayRent(s)
                else -> vm.setPayWithUsdt(s, it == 1)
            }
        },
        testTagPrefix = "pay_",
    )
    val quote = if (s.useRent) s.rent?.quote else if (s.useSponsor) s.sponsor else null
    if (quote != null) {
        val fee = if (s.useRent) "${PriceCodec.formatCoin(quote.total, chain.nativeDecimals)} ${chain.nativeSymbol}"
            else "${fmt(quote.total, chain.usdtDecimals)} USDT"
        Text("${labels[chosen]} · $fee", color = c.sub, fontSize = 13.sp, style = LtrText,
            modifier = Modifier.testTag("service_fee"))
    }
    vm.feeNotice?.let { StatusLine(R.drawable.ic_alert, it, c.warn, Modifier.testTag("fee_notice")) }
    vm.sendError?.let { StatusLine(R.drawable.ic_alert, it, c.bad, Modifier.testTag("send_error")) }
    Text(tr(R.string.confirm_irreversible), color = c.sub, fontSize = 12.sp, lineHeight = 18.sp)
    val send: (Screen.Confirm) -> Unit = { confirm -> auth.request(authPrompt) { vm.confirmSend(confirm, it) } }
    TvButton(
        tr(if (vm.sendBusy) R.string.confirm_sending else R.string.confirm),
        onClick = {
            if (quote != null && quote.secondsLeft(System.currentTimeMillis()) <= 0) {
                // A null result means the quote failed or its fee rose: the user looks first.
                if (s.useRent) vm.requoteRent(s) { it?.let(send) } else vm.requote(s) { it?.let(send) }
            } else send(s)
        },
        modifier = Modifier.fillMaxWidth().testTag("confirm_send"),
        enabled = !vm.sendBusy && !vm.quoteBusy && !vm.alreadySubmitted(s),
    )
}

/** Network cell of the confirm screen: chain icon, network name and token standard. */
@Composable
fun networkRowContent(chain: ChainAdapter, c: BratevanColors) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TokenIcon(tokenIconFor(chain.id), null, 20.dp)
        Text("${chain.networkName} · ${chain.tokenStandard}", color = c.text, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold)
    }
}

/** Network fee cell of the confirm screen: the expected fee, and the cap when it is higher. */
@Composable
fun feeRowContent(tx: PreparedTx, chain: ChainAdapter, c: BratevanColors) {
    val coin = { v: java.math.BigInteger -> "${PriceCodec.formatCoin(v, chain.nativeDecimals)} ${chain.nativeSymbol}" }
    Column(horizontalAlignment = Alignment.End) {
        Text("≈ ${coin(tx.feeExpected)}", color = c.text, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold, style = LtrText, modifier = Modifier.testTag("confirm_fee"))
        if (tx.feeMax > tx.feeExpected) Text("${tr(R.string.fee_max)}: ${coin(tx.feeMax)}", color = c.sub, fontSize = 12.sp, style = LtrText)
    }
}
