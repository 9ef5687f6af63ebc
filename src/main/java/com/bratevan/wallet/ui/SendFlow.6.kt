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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.ui.theme.Tv

@Composable
fun ResultScreen(model: WalletViewModel, result: Screen.TxResult) {
    val c = Tv.c
    val uriHandler = LocalUriHandler.current
    val tx = result.tx
    val chain = tx.chain
    // Token transfers format with the token's decimals and native ones with the chain's, so the
    // same raw amount shows differently per kind.
    val decimals = if (tx.kind == TxKind.USDT) chain.usdtDecimals else chain.nativeDecimals
    val sym = if (tx.kind == TxKind.USDT) "USDT" else chain.nativeSymbol
    val st = model.txStatus
    val done: () -> Unit = { model.backHome(result.home) }
    // System back runs the same action as the bottom button, so both always return to result.home.
    BackHandler(onBack = done)
    TvPage(
        bottomBar = {
            TvButton(
                tr(if (st is TxStatus.Success) R.string.done else R.string.back_home),
                done,
                modifier = Modifier.fillMaxWidth(),
            )
        },
    ) {
        Spacer(Modifier.height(90.dp))
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // These branches cover Pending, Success and Failed, and the two text blocks below
            // match them one for one.
            when (st) {
                TxStatus.Pending -> CircularProgressIndicator(
                    Modifier.size(72.dp).testTag("tx_pending"),
                    strokeWidth = 4.dp, color = c.accent, trackColor = c.weak,
                )
                is TxStatus.Success -> Box(
                    Modifier.size(72.dp).clip(CircleShape).background(c.okSoft)
                        .testTag("tx_success"),
                    contentAlignment = Alignment.Center,
                ) { Icon(painterResource(R.drawable.ic_check), null, Modifier.size(36.dp), c.ok) }
                is TxStatus.Failed -> Box(
                    Modifier.size(72.dp).clip(CircleShape).background(c.badSoft)
                        .testTag("tx_failed"),
                    contentAlignment = Alignment.Center,
                ) { Icon(painterResource(R.drawable.ic_close), null, Modifier.size(34.dp), c.bad) }
            }
            Spacer(Modifier.height(20.dp))
            Text(
                when (st) {
                    TxStatus.Pending -> tr(R.string.result_pending)
                    is TxStatus.Success -> tr(R.string.result_success)
                    is TxStatus.Failed -> tr(if (st.notSent) R.string.result_not_sent else R.string.result_failed)
                },
                color = c.text, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                when (st) {
                    // The uncertain flag only changes the lead text while the status is Pending;
                    // once it settles, Success or Failed decides the wording.
                    TxStatus.Pending ->
                        tr(if (result.uncertain) R.string.result_uncertain_lead else R.string.result_pending_lead)
                    is TxStatus.Success -> tr(R.string.result_success_lead, chain.network.label)
                    is TxStatus.Failed ->
                        if (st.notSent) tr(R.string.result_not_sent_lead)
                        else tr(R.string.result_failed_lead, st.reason)
                },
                color = c.sub, fontSize = 15.sp, textAlign = TextAlign.Center,
                lineHeight = 23.sp,
            )
        }
        Spacer(Modifier.height(28.dp))
        DetailRow(tr(R.string.amount)) {
            Text(tx.amount.toPlainDecimal(decimals) + " " + sym, color = c.text, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
        }
        DetailRow(tr(R.string.to_address)) {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.End,
            ) {
                // With no subtitle the heading prefix is empty; otherwise it reads "subtitle · "
                // ahead of the shortened address.
                recipientHeading(tx.recipient.displaySubtitle?.let { "$it · " }.orEmpty(), c.sub)
                SelectionContainer { Text(shortAddr(tx.recipient.address),
                    color = c.sub, fontSize = 13.sp, fontFamily = FontFamily.Monospace, style = ltrText, textAlign = TextAlign.End) }
            }
        }
        DetailRow(tr(R.string.result_fee)) {
            val ok = st as? TxStatus.Success
            val fail = st as? TxStatus.Failed
            Text(
                when {
                    // The fee always uses native decimals, even for a USDT transfer, and takes its
                    // figure and symbol from the transaction inside Success rather than from
                    // result.tx.
                    ok != null -> ok.tx.fee.toPlainDecimal(chain.nativeDecimals) + " " + ok.tx.feeSymbol
                    // This check must stay above the plain Failed branch, or a transaction that
                    // never left the device would show "fee unknown" instead of "not sent".
                    fail?.notSent == true -> tr(R.string.fee_not_sent)
                    fail != null -> tr(R.string.fee_unknown)
                    else -> tr(R.string.fetching_fee)
                },
                color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End,
            )
        }
        // Opens the transaction in the network's explorer; a failure to open it is ignored.
        Row(Modifier.fillMaxWidth().height(52.dp).clickable {
            runCatching { uriHandler.openUri(chain.network.explorerTxUrl + result.txid) }
        }, verticalAlignment = Alignment.CenterVertically) {
            Text(tr(R.string.tx_hash), Modifier.weight(1f),
                color = c.sub, fontSize = 14.sp)
            // The hash is shortened for display, but the explorer link above uses the full txid.
            Text(shortAddr(result.txid), Modifier.testTag("txid"),
                color = c.link, fontSize = 15.sp, fontWeight = FontWeight.Bold, style = ltrText)
        }
    }
}
