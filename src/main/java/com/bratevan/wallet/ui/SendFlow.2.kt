package com.bratevan.wallet.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.Codec
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.ui.theme.Tv

@Composable
fun SendScreen(vm: WalletViewModel, s: Screen.Send) {
    val c = Tv.c
    val chain = s.from.chain
    // Keyed on the screen, so a new Send screen starts again from its prefill while recompositions
    // keep what was typed.
    val toState = remember(s) { mutableStateOf(s.prefillTo) }
    val amountState = remember(s) { mutableStateOf(s.prefillAmount) }
    // A look-alike acknowledgement holds only for the address it was given for.
    val ackState = remember(s, toState.value) { mutableStateOf(false) }
    // Unlike the field states, these are remembered without a key, so an open scanner or a scan
    // error carries over to a new Send screen.
    val scanning = remember { mutableStateOf(false) }
    val scanError = remember { mutableStateOf<String?>(null) }
    val balances = vm.loadedBalances(chain.id)
    val decimals = if (s.kind == TxKind.USDT) chain.usdtDecimals else chain.nativeDecimals
    val symbol = if (s.kind == TxKind.USDT) "USDT" else chain.nativeSymbol
    val available = balances?.let { if (s.kind == TxKind.USDT) it.usdt else it.native }
    // The problem shows under the address field.
    val problem = vm.addressProblem(s.from, toState.value)
    val recipient = toState.value
    // A blank address is never valid, even though no problem is reported for it.
    val validAddress = recipient.isNotBlank() && problem == null
    // Recipient details are looked up only once the address is valid.
    val preview = remember(s.from, recipient, validAddress) {
        if (validAddress) vm.recipientInfo(s.from, recipient) else null
    }
    // Address book for this address: own accounts and recent recipients.
    val suggestions = remember(s.from) { vm.suggestions(s.from) }
    // A token transfer with no native coin left cannot pay its fee.
    val nativeEmpty = s.kind == TxKind.USDT && balances != null && balances.native.signum() == 0
    // Remembered so the system back gesture and the top bar arrow share one handler that leads to
    // goBack.
    val back = remember(vm, s) { { goBack(vm, s) } }
    // A lambda, so the draft reads the address and amount at the moment it is invoked, not the
    // values from the composition that built it.
    val draft = remember(s, toState, amountState) { { draftOf(s, toState, amountState) } }
    val wrongAddress = tr(R.string.scan_not_address, chain.networkName)
    val wrongToken = tr(R.string.scan_wrong_token, chain.networkName)
    // "\u0001" marks where the chain named by the scanned code goes.
    val wrongChainTemplate = tr(R.string.scan_wrong_chain, "\u0001", chain.networkName)
    val wrongChain = remember(wrongChainTemplate) {
        { other: String -> wrongChainTemplate.replace("\u0001", other) }
    }
    BackHandler(onBack = back)

    TvPage(
        { TopBar(onBack = back, title = tr(R.string.send)) },
        {
            TvPrimaryButton(onClick = { vm.deriveSend(draft()) }, text = tr(R.string.send_reveal), modifier = Modifier.testTag("send_continue"))
        },
    ) {
        // Token card with the available balance, then the fee notice.
        Row(
            Modifier.padding(top = 8.dp).fillMaxWidth().height(60.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(c.card)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TokenIcon(
                resId = if (s.kind == TxKind.USDT) R.drawable.token_usdt else tokenIconFor(chain.id),
                emojiFallback = if (s.kind == TxKind.USDT) tokenIconFor(chain.id) else null,
                size = 36.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (s.kind == TxKind.USDT) "USDT · ${chain.tokenStandard}" else "$symbol · ${chain.networkName}",
                    color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    tr(R.string.send_available, available?.let { fmt(it, decimals) } ?: "—"),
                    color = c.sub, fontSize = 13.sp,
                )
            }
        }
        // No banner while balances are still loading, since nativeEmpty needs a loaded balance.
        if (nativeEmpty) {
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(c.warnSoft)
                    .clickable(role = Role.Button) { vm.openFeeHelp(s.home, chain.id, null, draft()) }
                    .testTag("fee_zero_banner")
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(painterResource(R.drawable.ic_alert), null, Modifier.size(16.dp), tint = c.warn)
                Spacer(Modifier.width(10.dp))
                Text(
                    tr(R.string.send_no_fee_coin, chain.nativeSymbol),
                    color = c.warn, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                Text(tr(R.string.fee_help_short), color = c.warn, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(22.dp))

        FieldLabel(tr(R.string.to_address))
        TvField(
            value = toState.value,
            onValueChange = { toState.value = it.trim(); vm.clearSendError(); scanError.value = null },
            placeholder = tr(R.string.send_paste, chain.networkName),
            isError = problem != null || preview?.lookAlikeOf != null,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
            textStyle = TextStyle(
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                textDirection = TextDirection.Ltr,
            ),
            modifier = Modifier.testTag("send_to"),
            trailing = {
                Row(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(c.accentSoft)
                        .clickable(role = Role.Button) { scanning.value = true }
                        .padding(horizontal = 11.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painterResource(R.drawable.ic_scan), null,
                        Modifier.size(14.dp), tint = c.accent,
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(tr(R.string.scan), color = c.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            },
        )
        Spacer(Modifier.height(8.dp))
        // A scan error can show together with the address status below it.
        scanError.value?.let { msg -> StatusLine(R.drawable.ic_alert, msg, c.bad); Spacer(Modifier.height(6.dp)) }
        when {
            problem != null -> StatusLine(R.drawable.ic_alert, problem, c.bad, Modifier.testTag("addr_problem"))
            preview == null -> Text(tr(R.string.send_addr_hint), color = c.sub, fontSize = 13.sp)
            // The checkbox writes to ackState; any change of the address drops the
            // acknowledgement.
            preview.lookAlikeOf != null -> LookAlikeWarning(
                preview.lookAlikeOf!!,
                toState.value,
                ackState.value,
            ) { ackState.value = it }
            preview.ownAccount != null -> StatusLine(
                R.drawable.ic_check,
                tr(R.string.addr_own_account, vm.accountName(preview.ownAccount!!)),
                c.ok, Modifier.testTag("addr_own"),
            )
            preview.usedCount > 0 -> StatusLine(
                R.drawable.ic_check, tr(R.string.addr_used_before, preview.usedCount),
                c.ok, Modifier.testTag("addr_known"),
            )
            else -> StatusLine(
                R.drawable.ic_alert, tr(R.string.addr_first_time),
                c.warn, Modifier.testTag("addr_first"),
            )
        }
        // Wallets other than TRC20 get an extra warning once the address is valid.
        if (chain.tokenStandard != "TRC20" && validAddress) {
            Spacer(Modifier.height(6.dp))
            StatusLine(R.drawable.ic_alert, tr(R.string.send_evm_warn, chain.tokenStandard), c.warn)
        }

        // Suggestions show only while the field is empty — once a
        // recipient address is present the list gives way to the
        // status of the address actually typed.
        if (toState.value.isBlank() && suggestions.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.card)
                    .padding(vertical = 4.dp),
            ) {
                suggestions.forEachIndexed { i, suggestion ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 56.dp)
                            .clickable { toState.value = suggestion.address; vm.clearSendError() }
                            .testTag("suggest_$i").padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // An own account gets the same avatar as on the home screen.
                        if (suggestion.account != null) {
                            // The seed comes from the account's addresses; a recent recipient is
                            // seeded by its own address with avatar style 0.
                            Avatar(avatarSeed(vm.addressesOf(suggestion.account.index)), suggestion.account.avatar, 32.dp)
                        } else {
                            Avatar(suggestion.address, 0, 32.dp)
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // An own account shows its name, any other
                            // recipient a generic label; both show the
                            // shortened address below.
                            Text(
                                if (suggestion.account != null) vm.accountName(suggestion.account)
                                else tr(R.string.recent_address),
                                color = c.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            Text(shortAddr(suggestion.address), color = c.sub, fontSize = 13.sp, style = LtrText)
                        }
                        if (suggestion.account == null) Text(tr(R.string.recent_times, suggestion.count), color = c.sub, fontSize = 12.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(22.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr(R.string.amount), color = c.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Max is offered only for USDT transfers and only once the balance is known.
            if (available != null && s.kind == TxKind.USDT) {
                LinkText(tr(R.string.send_max)) {
                    amountState.value = Codec.formatUnits(available, decimals)
                    vm.clearSendError()
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        TvField(
            value = amountState.value,
            onValueChange = { amountState.value = it; vm.clearSendError() },
            placeholder = "0",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            textStyle = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, textDirection = TextDirection.Ltr),
            trailing = { Text(symbol, color = c.text) },
            modifier = Modifier.testTag("send_amount"),
        )

        Spacer(Modifier.height(16.dp))
        Text(tr(R.string.send_fee_hint, chain.nativeSymbol), color = c.sub, fontSize = 13.sp, lineHeight = 20.sp)
    }

    // Drawn after the page so the scanner covers it; onQrScanned gets the state holders to close
    // the scanner, set an error or fill the address.
    if (scanning.value) {
        QrScanner(
            onScanned = { raw ->
                onQrScanned(chain, s, wrongChain, wrongToken, vm, wrongAddress,
                    scanning, scanError, toState, raw)
            },
            onClose = { scanning.value = false },
        )
    }
}
