/*
 * Scans a payment QR code from the home screen and opens the send flow for the asset it names. The
 * raw scan goes to PaymentQr.route together with one network entry per address on the Home screen,
 * and addresses are checked with the matching chain's isValidAddress. A single resulting choice
 * opens sending at once. Any other result is kept in state and shown in a dialog, either as a list
 * of assets to pick from or as an unsupported notice with a way back to scanning. Each path that
 * opens sending calls onClose first and then model.openSend.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.Chains
import com.bratevan.wallet.chain.PaymentQr
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.ui.theme.Tv

@Composable
fun HomeScan(model: WalletViewModel, home: Screen.Home, onClose: () -> Unit) {
    val c = Tv.c
    // Keyed on home, so a new Home value drops any pending result and shows the scanner again.
    var result by remember(home) { mutableStateOf<PaymentQr.Result?>(null) }
    // The third argument is false only for the chain whose id is "tron", and the USDT contract
    // comes from that chain's network.
    val networks = remember(home) {
        home.addresses.map {
            PaymentQr.Network(it.chain.id, it.chain.network.chainId,
                it.chain.id != "tron", it.chain.network.usdtContract)
        }
    }
    // Copied into a local val because Kotlin cannot smart-cast the delegated property; the
    // branches below rely on that smart cast.
    val payment = result
    if (payment == null) {
        QrScanner(
            onResult = { raw ->
                val r = PaymentQr.route(raw, networks) { id, addr ->
                    home.addresses.first { a -> a.chain.id == id }.chain.isValidAddress(addr)
                }
                when {
                    // Only one choice: skip the picker and go straight to sending.
                    r is PaymentQr.Result.Payment && r.choices.size == 1 -> {
                        // first throws NoSuchElementException if no Home address has the choice's
                        // networkId, and onClose has already run by then.
                        onClose()
                        // single() cannot throw here, because the branch only runs when there is
                        // exactly one choice.
                        val choice = r.choices.single()
                        val addr = home.addresses.first { a -> a.chain.id == choice.networkId }
                        model.openSend(home, addr, choice.kind, r.address)
                    }
                    else -> result = r
                }
            },
            onClose = onClose,
            hint = R.string.home_scan_hint,
        )
    } else {
        // The dialog opens for every stored result. That is a Payment with zero or several
        // choices, or any non-Payment result.
        AlertDialog(
            containerColor = c.bg,
            onDismissRequest = onClose,
            title = { Text(tr(if (payment is PaymentQr.Result.Payment) R.string.pick_asset else R.string.scan), color = c.text, fontWeight = FontWeight.Bold) },
            text = {
                when (payment) {
                    // Covers every result type other than Payment.
                    !is PaymentQr.Result.Payment -> Text(
                        tr(R.string.asset_unsupported), color = c.bad, style = MaterialTheme.typography.bodyMedium,
                    )
                    is PaymentQr.Result.Payment -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each choice becomes a clickable row, in the order route returned them.
                        payment.choices.forEach { ch ->
                            val label = when (ch.kind) {
                                // Throws if Chains.all has no entry for the id.
                                TxKind.NATIVE -> Chains.all.first { it.id == ch.networkId }.nativeSymbol
                                // USDT choices can only come from the usdtContract passed in
                                // networks, so the label is fixed.
                                TxKind.USDT -> "USDT"
                            }
                            Row(
                                Modifier.fillMaxWidth()
                                    .semantics { role = Role.Button }
                                    .clickable {
                                        onClose()
                                        // This is the same lookup as the single-choice path, so it
                                        // also throws if no address has the networkId.
                                        val addr = home.addresses.first { it.chain.id == ch.networkId }
                                        model.openSend(home, addr, ch.kind, payment.address)
                                    }
                                    .background(c.card, RoundedCornerShape(12.dp))
                                    .border(1.dp, c.line, RoundedCornerShape(12.dp))
                                    .padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                val usdt = ch.kind == TxKind.USDT
                                // For USDT, the token icon is passed first and the chain icon
                                // second. A native coin passes only its chain icon.
                                TokenIcon(if (usdt) R.drawable.token_usdt else tokenIconFor(ch.networkId), if (usdt) tokenIconFor(ch.networkId) else null, 28.dp)
                                Spacer(Modifier.width(10.dp))
                                Text(label, color = c.text, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            },
            confirmButton = {
                if (payment !is PaymentQr.Result.Payment) {
                    // Setting result back to null makes the scanner show again, so the user can
                    // retry without closing.
                    TextButton(onClick = { result = null }) { Text(tr(R.string.scan), color = c.link) }
                }
            },
            dismissButton = { TextButton(onClick = onClose) { Text(tr(R.string.cancel), color = c.sub) } },
        )
    }
}
