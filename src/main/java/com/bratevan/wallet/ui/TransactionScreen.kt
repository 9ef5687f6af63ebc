/*
 * Renders the detail page for one wallet history record. It first shows the stored record. When
 * the record carries a real hash, it asks the view model once per screen value for the on-chain
 * receipt, which can then override the shown status and supply the network fee. Amount, addresses,
 * time, block and fees are derived from the record and its chain, then laid out as label/value
 * rows by the two private row helpers. Both the system back gesture and the top bar return to the
 * home screen held in the screen value, and copyable rows keep their own copied flag that clears
 * after two seconds.
 */
package com.bratevan.wallet.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.Codec
import com.bratevan.wallet.chain.PriceCodec
import com.bratevan.wallet.chain.RecordStatus
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.ui.theme.Tv
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay

@Composable
fun TransactionScreen(vm: WalletViewModel, s: Screen.Transaction) {
    val c = Tv.c
    val chain = s.entry.chain
    val record = s.entry.record
    val uriHandler = LocalUriHandler.current
    // Both states are keyed on s, so opening a different transaction resets them before the effect
    // below queries again.
    var receipt by remember(s) { mutableStateOf<TxStatus?>(null) }
    var queryFailed by remember(s) { mutableStateOf(false) }
    // The effect runs once per screen value. Records without a known hash never query, so they
    // keep the stored status and never show the error line.
    LaunchedEffect(s) {
        if (record.hashKnown) {
            try { receipt = vm.transactionStatus(s.entry) }
            catch (cause: Exception) {
                // Cancellation is rethrown so that leaving the screen stops the coroutine rather
                // than marking the query as failed.
                if (cause is kotlinx.coroutines.CancellationException) throw cause
                queryFailed = true
            }
        }
    }
    // A fetched Success or Failed receipt wins over the stored status; any other receipt, or none
    // yet, falls back to record.status. For example, a record stored as PENDING whose receipt
    // comes back as Success shows the success text, the check icon and the ok colour.
    val status = when (receipt) {
        is TxStatus.Success -> RecordStatus.SUCCESS
        is TxStatus.Failed -> RecordStatus.FAILED
        else -> record.status
    }
    val statusRes = when (status) {
        RecordStatus.SUCCESS -> R.string.status_success
        RecordStatus.FAILED -> R.string.status_failed
        RecordStatus.PENDING -> R.string.status_pending
    }
    val statusColor = when (status) {
        RecordStatus.SUCCESS -> c.ok
        RecordStatus.FAILED -> c.bad
        RecordStatus.PENDING -> c.warn
    }
    // USDT transfers use the chain's USDT decimals and label; every other kind uses the native
    // coin's decimals and symbol.
    val decimals = if (record.kind == TxKind.USDT) chain.usdtDecimals else chain.nativeDecimals
    val symbol = if (record.kind == TxKind.USDT) "USDT" else chain.nativeSymbol
    // This is the wallet's own address on this chain, or empty if home lists none; an empty value
    // shows as a dash in the copy rows and cannot be tapped.
    val address = s.home.addresses.firstOrNull { it.chain.id == chain.id }?.address.orEmpty()
    // For incoming records the counterparty is the sender and the wallet is the receiver; for
    // outgoing records the roles swap.
    val from = if (record.incoming) record.counterparty else address
    val to = if (record.incoming) address else record.counterparty
    // The lambda is remembered so BackHandler and the top bar share one instance across
    // recompositions.
    val back = remember(vm, s) { { vm.goTo(s.home) } }
    BackHandler(onBack = back)
    TvPage(
        header = { TopBar(onBack = back, title = tr(R.string.transaction_details)) },
        footer = {
            if (record.hashKnown) {
                // The explorer link appears only for real hashes. Its URL is the network's
                // explorer prefix with the txid appended, and runCatching drops any failure to
                // open it.
                TvButton(
                    text = tr(R.string.view_explorer),
                    onClick = { runCatching { uriHandler.openUri(chain.network.explorerTxUrl + record.txid) } },
                    modifier = Modifier.fillMaxWidth().testTag("detail_explorer"),
                    kind = BtnKind.TEXT,
                )
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 26.dp).testTag("transaction_details"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // USDT records show the USDT icon with the chain icon as a second image; native
            // records show only the chain icon.
            TokenIcon(
                if (record.kind == TxKind.USDT) R.drawable.token_usdt else tokenIconFor(chain.id),
                if (record.kind == TxKind.USDT) tokenIconFor(chain.id) else null,
                48.dp,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                tr(if (record.incoming) R.string.history_received else R.string.history_sent, symbol),
                color = c.sub,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(6.dp))
            // The sign is a Unicode minus character for outgoing records. The raw amount is scaled
            // by the chosen decimals through Codec.formatUnits and then grouped by thousands.
            Text(
                "${if (record.incoming) "+" else "−"}${Codec.groupThousands(Codec.formatUnits(record.amount, decimals))}",
                modifier = Modifier.testTag("detail_amount"),
                color = c.text,
                fontSize = 36.sp,
                fontWeight = FontWeight.ExtraBold,
                style = LtrText,
            )
            Text(symbol, color = c.sub, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = painterResource(
                        when (status) {
                            RecordStatus.SUCCESS -> R.drawable.ic_check
                            RecordStatus.FAILED -> R.drawable.ic_alert
                            RecordStatus.PENDING -> R.drawable.ic_clock
                        },
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = statusColor,
                )
                Text(
                    tr(statusRes),
                    modifier = Modifier.padding(start = 6.dp).testTag("detail_status"),
                    color = statusColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        TransactionValue(tr(R.string.network), "${chain.network.label} · ${chain.tokenStandard}")
        TransactionCopyValue(tr(R.string.from_address), from, "detail_from")
        TransactionCopyValue(tr(R.string.to_address), to, "detail_to")
        TransactionValue(
            tr(R.string.transaction_time),
            if (record.timeMillis > 0L) {
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(Date(record.timeMillis))
            } else {
                "—"
            },
        )
        // The block row is left out entirely when the block number is not positive.
        if (record.blockNumber > 0L) {
            TransactionValue(tr(R.string.transaction_block), record.blockNumber.toString())
        }
        // The service fee is always counted in USDT, so it uses the USDT decimals whatever the
        // record kind.
        record.serviceFee?.let {
            TransactionValue(tr(R.string.transaction_service_fee), "${Codec.formatUnits(it, chain.usdtDecimals)} USDT")
        }
        // The network fee comes only from a fetched receipt. Before one arrives, and after a
        // failed query, the row shows a dash.
        val feeRaw = when (val current = receipt) {
            is TxStatus.Success -> current.feeRaw
            is TxStatus.Failed -> current.feeRaw
            else -> null
        }
        // When a service fee exists, the label switches to the sponsored variant, but the amount
        // is still shown in the native coin.
        TransactionValue(
            tr(if (record.serviceFee != null) R.string.transaction_sponsored_network_fee else R.string.network_fee),
            feeRaw?.let { "${PriceCodec.formatCoin(it, chain.nativeDecimals)} ${chain.nativeSymbol}" } ?: "—",
        )
        // The label tells a real chain hash apart from an operation id. showHash swaps the copy
        // icon in that row for HashCopyButton.
        TransactionCopyValue(
            tr(if (record.hashKnown) R.string.tx_hash else R.string.operation_hash),
            record.txid,
            "detail_hash",
            showHash = true,
        )
        if (queryFailed) {
            Text(
                tr(R.string.err_tx_query),
                modifier = Modifier.padding(top = 12.dp),
                color = c.sub,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Draws one label/value row: the label gets one share of the width and the right-aligned value
 * gets 1.6 shares, with a 1dp divider drawn under the row.
 */
@Composable
private fun TransactionValue(label: String, value: String) {
    val c = Tv.c
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            color = c.sub,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            value,
            color = c.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1.6f),
            style = LtrText,
        )
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
}

/**
 * Draws a copyable row. Tapping the value puts it on the clipboard and sets copied, which shows
 * the check icon and a caption until the effect below clears the flag.
 */
@Composable
private fun TransactionCopyValue(
    label: String,
    value: String,
    testTag: String,
    showHash: Boolean = false,
) {
    val c = Tv.c
    val copy = LocalClipboardManager.current
    // The flag is keyed on value, so a new value always starts uncopied.
    var copied by remember(value) { mutableStateOf(false) }
    // The effect restarts when copied or value changes and clears the flag after 2000 ms. A second
    // tap while copied is still true leaves the key unchanged, so the timer does not restart.
    LaunchedEffect(copied, value) {
        if (copied) {
            delay(2_000)
            copied = false
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp)
            .testTag(testTag),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = c.sub, fontSize = 13.sp)
        // Blank values disable the click, so an empty string is never copied.
        Row(
            Modifier.fillMaxWidth().clickable(
                enabled = value.isNotBlank(),
                role = Role.Button,
                onClick = {
                    copy.setText(AnnotatedString(value))
                    copied = true
                },
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                value.ifEmpty { "—" },
                color = c.text,
                fontSize = 14.sp,
                lineHeight = 22.sp,
                modifier = Modifier.weight(1f).padding(vertical = 10.dp),
                style = LtrText,
            )
            // Hash rows use HashCopyButton instead of the icon, but tapping the row still copies
            // and sets copied, so the caption below still appears.
            if (showHash) {
                HashCopyButton(value)
            } else {
                androidx.compose.material3.Icon(
                    painter = androidx.compose.ui.res.painterResource(
                        if (copied) R.drawable.ic_check else R.drawable.ic_copy,
                    ),
                    contentDescription = tr(if (copied) R.string.copied else R.string.copy_address),
                    modifier = Modifier.padding(start = 12.dp).size(20.dp),
                    tint = if (copied) c.ok else c.link,
                )
            }
        }
        // This caption is shown for both hash and address rows while copied is true.
        if (copied) Text(tr(R.string.copied), color = c.ok, fontSize = 12.sp)
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
}
