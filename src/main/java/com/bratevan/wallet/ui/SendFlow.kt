/*
 * Builds the Compose screens of a wallet's receive and send flow: showing an address to receive
 * on, editing a transfer, confirming it and following its result. Each screen takes a
 * WalletViewModel and a Screen value, and navigates by calling model methods such as backHome,
 * backToSend, prepare and openFeeHelp. SendScreen keeps the typed recipient, amount and look-alike
 * acknowledgement in local state keyed by its Screen value. It asks the model to validate and
 * describe the recipient, and hands all three to vm.prepare when Continue is pressed. Scanned QR
 * codes pass through onQrScanned, which checks chain and token before it accepts an address.
 * ConfirmScreen and ResultScreen only read the prepared transaction, plus the model's txStatus on
 * the result page, and render them.
 */
package com.bratevan.wallet.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.Codec
import com.bratevan.wallet.ui.theme.Tv
import java.math.BigInteger
import com.bratevan.wallet.chain.AddressSafety
import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.Chains
import com.bratevan.wallet.chain.TronAdapter
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.chain.TxStatus

/**
 * Turns a raw integer amount into display text: Codec.formatUnits places the decimal point using
 * dec, then groupThousands groups the digits. ConfirmScreen and the send balance use it, but
 * ResultScreen and the Max link call formatUnits alone, so their text is never grouped.
 */
internal fun fmt(v: BigInteger, dec: Int): String = Codec.groupThousands(Codec.formatUnits(v, dec))

@Composable
fun ReceiveScreen(vm: WalletViewModel, s: Screen.Receive) {
    val c = Tv.c
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Keyed by s, so each new Receive screen starts on its own index; s.index must lie within
    // s.home.addresses or the lookup below throws.
    var sel by remember(s) { mutableIntStateOf(s.index) }
    // Also keyed by s and cleared on every network switch, so the "Copied" label only ever refers
    // to the address shown now.
    var copied by remember(s) { mutableStateOf(false) }
    // Recomputed on every recomposition from sel, so everything below follows the selected
    // network.
    val cur = s.home.addresses[sel]

    // Back returns to the home screen this page was opened from.
    val back = { vm.backHome(s.home) }
    BackHandler(onBack = back)

    // Keyed by chain, so switching the network tells the model to expect incoming funds there.
    LaunchedEffect(cur.chain.id) { vm.expectIncoming(cur.chain.id) }

    // Rebuilt from the current chain each time, so the share text always names the network and
    // address on screen.
    val shareText = tr(R.string.receive_share_text, cur.chain.networkName,
        cur.chain.tokenStandard, cur.address)
    val shareTitle = tr(R.string.receive_share_title)
    TvPage(
        header = { TopBar(onBack = back, title = tr(R.string.receive)) },
        footer = {
            // Primary copy action (wide) + secondary share (compact).
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weights of 2 and 1 give the copy button two thirds of the row and share one
                // third.
                TvButton(
                    text = tr(if (copied) R.string.copied else R.string.copy_address),
                    onClick = {
                        clipboard.setText(AnnotatedString(cur.address))
                        copied = true
                    },
                    modifier = Modifier.weight(2f).testTag("copy"),
                )
                // The card is rendered on each press. When shareIntent returns null, a plain
                // text/plain ACTION_SEND with the same text takes its place in the chooser.
                TvButton(
                    text = tr(R.string.share),
                    onClick = {
                        // The receive card (a PNG of the QR and address) goes with the text; the text
                        // alone when the card can't be shared.
                        ctx.startActivity(
                            Intent.createChooser(
                                ReceiveCard.shareIntent(ctx, ReceiveCard.render(ctx, cur.chain, cur.address, cur.chain.network.testnet),
                                    cur.chain, cur.address, shareText) ?:
                                Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, shareText),
                                shareTitle,
                            )
                        )
                    },
                    modifier = Modifier.weight(1f),
                    kind = BtnKind.SECONDARY,
                )
            }
        },
    ) {
        Text(
            tr(R.string.receive_network), color = c.sub, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 8.dp, bottom = 10.dp),
        )
        // The options are positions 0 until the number of addresses, not chains. Label and icon
        // look each position up in s.home.addresses again.
        val chains = s.home.addresses.indices.toList()
        Segmented(
            options = chains,
            selected = sel,
            label = { i -> s.home.addresses[i].chain.tokenStandard },
            onSelect = { i ->
                sel = i; copied = false
            },
            icon = { i -> tokenIconFor(s.home.addresses[i].chain.id) },
            testTagPrefix = "net_",
        )

        Spacer(Modifier.height(26.dp))
        // QR card on a white background regardless of theme.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(212.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .padding(12.dp),
        ) {
            // Keyed by the address, so the QR bitmap is rebuilt only when the selected network has
            // a different address, not on every recomposition.
            val qr = remember(cur.address) {
                qrBitmap(cur.address)
            }
            // The 212dp box less 12dp padding on each side leaves 188dp, which is the height given
            // here, so the code fills the square.
            Image(
                bitmap = qr,
                contentDescription = tr(R.string.receive_qr),
                modifier = Modifier.fillMaxWidth().height(188.dp),
            )
        }

        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The USDT icon carries the network's icon as a badge, the same pairing SendScreen
            // passes by name.
            TokenIcon(R.drawable.token_usdt, tokenIconFor(cur.chain.id), 22.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                "USDT · ${cur.chain.tokenStandard}",
                color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(6.dp))
            Text(cur.chain.networkName, color = c.sub, fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))
        Text(
            cur.address,
            color = c.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 25.sp,
            style = LtrText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .testTag("address"),
        )

        Spacer(Modifier.height(20.dp))
        // Only an exact "TRC20" standard picks the Tron text. Every other standard gets the EVM
        // text, filled with the network name and standard.
        StatusLine(
            R.drawable.ic_alert,
            if (cur.chain.tokenStandard == "TRC20")
                tr(R.string.receive_warn_tron)
            else
                tr(R.string.receive_warn_evm, cur.chain.networkName, cur.chain.tokenStandard),
            color = c.warn,
        )
    }
}

/**
 * Edits a transfer of USDT or the native coin, chosen by s.kind, from s.from. It checks the
 * recipient on each change, shows a status line for it, offers suggestions and a Max shortcut, and
 * passes the raw field texts to vm.prepare.
 */
@Composable
fun SendScreen(vm: WalletViewModel, s: Screen.Send) {
    val c = Tv.c
    val chain = s.from.chain
    // Keyed by s, so a new Send screen, such as one returning from fee help with a draft, starts
    // from its own prefill values; amountState below works the same way.
    val toState = remember(s) { mutableStateOf(s.prefillTo) }
    val amountState = remember(s) { mutableStateOf(s.prefillAmount) }
    // A look-alike acknowledgement holds only for the address it was given for.
    val ackState = remember(s, toState.value) { mutableStateOf(false) }
    // Not keyed by s, so the scanner and its error survive a change of s within the same
    // composition.
    val scanning = remember { mutableStateOf(false) }
    val scanError = remember { mutableStateOf<String?>(null) }
    // May be null while balances load. available is then null too, so the balance shows "—" and
    // the Max link stays hidden.
    val balances = vm.loadedBalances(chain.id)
    // USDT and the native coin can have different decimals on one chain, so every amount here is
    // formatted with the decimals of the asset being sent.
    val decimals = if (s.kind == TxKind.USDT) chain.usdtDecimals else chain.nativeDecimals
    val symbol = if (s.kind == TxKind.USDT) "USDT" else chain.nativeSymbol
    val available = balances?.let { if (s.kind == TxKind.USDT) it.usdt else it.native }
    // The problem shows under the address field.
    val problem = vm.addressProblem(s.from, toState.value)
    val recipient = toState.value
    // Blank text never counts as valid, whatever addressProblem returns for it, so no recipient
    // lookup runs on an empty field.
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
    // backHomeAction.
    val back = remember(vm, s) { { backHomeAction(vm, s) } }
    // A lambda that reads both states when it is called, so openFeeHelp gets a Send copy carrying
    // the recipient and amount typed at that moment as its prefill.
    val draft = remember(s, toState, amountState) { { s.copy(prefillTo = toState.value, prefillAmount = amountState.value) } }
    // These strings are resolved here, so onQrScanned, a plain function, gets finished messages.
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
            // The fee shortfall leads to the fee help with the amount needed; errors show above the button.
            vm.feeShort?.let { f ->
                LinkText(tr(R.string.fee_short_banner, chain.nativeSymbol), { vm.openFeeHelp(s.home, f.chainId, f.need, draft()) }, Modifier.testTag("fee_short_banner"))
            }
            vm.sendError?.let { StatusLine(R.drawable.ic_alert, it, c.bad, Modifier.testTag("send_error")) }
            // The raw texts and the acknowledgement go to vm.prepare unchanged. The button stays
            // disabled while sendBusy or maxBusy is set, so Continue cannot be pressed while
            // either operation is running.
            TvButton(onClick = { vm.prepare(s, toState.value, amountState.value, ackState.value) }, text = tr(R.string.send_reveal), modifier = Modifier.testTag("send_continue"),
                enabled = !vm.sendBusy && !vm.maxBusy)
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
                res = if (s.kind == TxKind.USDT) R.drawable.token_usdt else tokenIconFor(chain.id),
                badge = if (s.kind == TxKind.USDT) tokenIconFor(chain.id) else null,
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
        // Unlike the fee-short banner, this one passes null for the amount needed, since nothing
        // here has computed one.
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
        // Each edit trims the text, which strips spaces around a pasted address, and clears both
        // the send error and the scan error. The new text also resets ackState, which is keyed on
        // it.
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
        scanError.value?.let { msg -> StatusLine(R.drawable.ic_alert, msg, c.bad); Spacer(Modifier.height(6.dp)) }
        when {
            problem != null -> StatusLine(R.drawable.ic_alert, problem, c.bad, Modifier.testTag("addr_problem"))
            preview == null -> Text(tr(R.string.send_addr_hint), color = c.sub, fontSize = 13.sp)
            // The warning reports the checkbox state back through the callback. Because ackState
            // is keyed on the text, any edit to the address clears the acknowledgement again.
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
                            Avatar(avatarSeed(vm.addressesOf(suggestion.account.index)), suggestion.account.avatar, 32.dp)
                        } else {
                            // Addresses that are not own accounts are seeded by the address itself
                            // with avatar style 0.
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
                        // A use count shows only for recent recipients; own accounts show no
                        // count.
                        if (suggestion.account == null) Text(tr(R.string.recent_times, suggestion.count), color = c.sub, fontSize = 12.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(22.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr(R.string.amount), color = c.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Max is offered once the balance is known: USDT takes it all, the native coin leaves the fee.
            if (available != null) {
                LinkText(tr(R.string.send_max), onClick = {
                    if (s.kind == TxKind.USDT) {
                        // For USDT the whole balance goes into the field through formatUnits,
                        // without grouping, and the send error is cleared.
                        amountState.value = Codec.formatUnits(available, decimals)
                        vm.clearSendError()
                    } else vm.maxNative(s, toState.value) { amountState.value = it }
                }, Modifier.testTag("send_max"))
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

    // Drawn after TvPage, so the scanner covers the page. Closing it, or any scan result, resets
    // scanning and hides it.
    if (scanning.value) {
        QrScanner(
            onResult = { raw ->
                onQrScanned(chain, s, wrongChain, wrongToken, vm, wrongAddress,
                    scanning, scanError, toState, raw)
            },
            onClose = { scanning.value = false },
        )
    }
}

private fun readToggle(toggle: androidx.compose.runtime.MutableState<Boolean>): Boolean = toggle.value

private fun setFlag(flag: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readFlag(flag: androidx.compose.runtime.MutableState<Boolean>): Boolean = flag.value

private fun setToggle(toggle: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    toggle.value = value
}

private fun readText(text: androidx.compose.runtime.MutableState<String>): String = text.value

/**
 * Shared by the top bar arrow and the system back gesture. It returns to the home screen stored in
 * the Send screen.
 */
private fun backHomeAction(model: WalletViewModel, send: Screen.Send) {
    model.backHome(send.home)
}


/**
 * Handles one scanned QR payload: it closes the scanner, parses the payload and checks it against
 * this chain and the kind of asset being sent. The outcome is a wrong-chain error, a wrong-token
 * error, an accepted address, an address placed without comment, or the wrong-address message.
 * Chain and token checks come first, so a well-formed address inside a QR meant for another chain
 * or token is still rejected.
 */
private fun onQrScanned(
    adapter: ChainAdapter,
    send: Screen.Send,
    wrongChainMsg: (String) -> String,
    tokenMismatchMsg: String,
    model: WalletViewModel,
    wrongAddressMsg: String?,
    showScanner: androidx.compose.runtime.MutableState<Boolean>,
    scannedErr: androidx.compose.runtime.MutableState<String?>,
    to: androidx.compose.runtime.MutableState<String>,
    raw: String,
) {
    // The scanner closes before any outcome, so a rejected scan also returns to the form with its
    // error.
    showScanner.value = false
    val p = AddressSafety.parseQr(raw)
    val address = p.address
    // isEvm is false only for the Tron adapter.
    val qrCheck = AddressSafety.checkQr(p,
        isEvm = adapter.id != TronAdapter.id,
        adapter.network.chainId,
        adapter.network.usdtContract,
        sendingUsdt = send.kind == TxKind.USDT)
    if (qrCheck is AddressSafety.QrCheck.WrongChain) {
        // Looks for a non-Tron chain whose chainId matches the QR's. With no match, the message
        // names the raw id instead, for example "chainId 56".
        val name = Chains.all.firstOrNull { it.id != TronAdapter.id && it.network.chainId == qrCheck.qrChainId }?.networkName
        scannedErr.value = wrongChainMsg(name ?: "chainId ${qrCheck.qrChainId}")
    } else if (qrCheck is AddressSafety.QrCheck.WrongToken) {
        // Scanning a QR for a different token on the right chain — same class of trap as wrong chain.
        scannedErr.value = tokenMismatchMsg
    } else if (adapter.isValidAddress(address)) {
        // Only this branch clears both the scan error and the send error along with filling the
        // field.
        to.value = address; scannedErr.value = null; model.clearSendError()
    } else if (Chains.networksForAddress(address).isNotEmpty()) {
        // The scan error and send error are left as they were; the status line then comes from
        // addressProblem for the new text.
        to.value = address // address belongs to another known network
    } else {
        // wrongAddressMsg may be null, which clears the error instead of setting one.
        scannedErr.value = wrongAddressMsg
    }
}

/**
 * Shows the prepared transaction's amount, network, recipient with highlighted ends, fee, notes
 * and a single recipient trust line. Sending is left to ConfirmFooter, which gets the auth gate
 * and the prompt built here.
 */
@Composable
fun ConfirmScreen(vm: WalletViewModel, s: Screen.Confirm, auth: AuthGate) {
    val c = Tv.c
    val tx = s.tx
    val chain = tx.chain
    val decimals = if (tx.kind == TxKind.USDT) chain.usdtDecimals else chain.nativeDecimals
    val symbol = if (tx.kind == TxKind.USDT) "USDT" else chain.nativeSymbol
    // Remembered per model and screen so the system back gesture and the top bar arrow share one
    // handler that returns to the send form.
    val backTo: () -> Unit = remember(vm, s) { { vm.backToSend(s) } }
    BackHandler(onBack = backTo)
    // The prompt uses the grouped amount, the same text as the large figure below.
    val authPrompt = tr(R.string.confirm_auth, fmt(tx.amount, decimals), symbol)
    TvPage(
        { TopBar(backTo, tr(R.string.confirm_send)) },
        {
            ConfirmFooter(vm, c, s, auth, authPrompt)
        },
    ) {
        // 중복 전송: 블로킹 확인 없이 경고 줄만 보인다.
        if (s.duplicate) {
            Spacer(Modifier.height(12.dp))
            StatusLine(R.drawable.ic_alert, tr(R.string.confirm_duplicate_warn), c.warn, Modifier.testTag("dup_warn"))
        }
        Spacer(Modifier.height(20.dp))
        // 대표: 큰 센터 아이콘 + 금액
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            TokenIcon(if (tx.kind == TxKind.USDT) R.drawable.token_usdt else tokenIconFor(chain.id), null, 48.dp)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(fmt(tx.amount, decimals), Modifier.testTag("confirm_amount"), color = c.text, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-1).sp)
                Spacer(Modifier.width(8.dp))
                Text(symbol, Modifier.padding(bottom = 7.dp), color = c.sub, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(26.dp))
        DetailRow(tr(R.string.network)) {
            networkRowContent(chain, c)
        }
        Column(Modifier.fillMaxWidth().padding(vertical = 14.dp)) {
            Text(tr(R.string.confirm_check_address), color = c.sub, fontSize = 14.sp)
            Spacer(Modifier.height(6.dp))
            val to = tx.to
            val addrText = buildAnnotatedString {
                // Above 12 characters, the first and last five are drawn bold in the link colour;
                // a 42-character address shows 5 + 32 + 5. The guard keeps substring(5, length -
                // 5) valid, and at length 13 the plain middle is 3 characters. Shorter addresses
                // are drawn plain.
                if (to.length > 12) {
                    withStyle(SpanStyle(color = c.link, fontWeight = FontWeight.ExtraBold)) { append(to.take(5)) }
                    append(to.substring(5, to.length - 5))
                    withStyle(SpanStyle(color = c.link, fontWeight = FontWeight.ExtraBold)) { append(to.takeLast(5)) }
                } else append(to)
            }
            Text(addrText, color = c.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp, style = LtrText)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
        DetailRow(tr(R.string.network_fee)) {
            feeRowContent(tx, chain, c)
        }
        // 거래 참고 문구는 행 없이 줄글로.
        tx.notes.forEach {
            Text(it, Modifier.padding(top = 6.dp),
                color = c.sub, fontSize = 12.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(14.dp))
        // 수신자 신뢰 라인 — 해당하는 상태 하나만 표시
        val info = s.recipient
        val ownDest = info?.ownAccount
        val lookAlike = info?.lookAlikeOf
        when {
            lookAlike != null -> StatusLine(R.drawable.ic_alert, tr(R.string.confirm_lookalike), c.bad, Modifier.testTag("confirm_lookalike"))
            ownDest != null -> StatusLine(R.drawable.ic_check, tr(R.string.addr_own_account, vm.accountName(ownDest)), c.ok)
            info != null && info.usedCount > 0 -> StatusLine(R.drawable.ic_check, tr(R.string.addr_used_before, info.usedCount), c.ok)
            // 주의 계열이 아닐 때만 "처음 보내는 주소" 안내를 노출(본인 주소면 위 분기에서 이미 가려짐)
            else -> StatusLine(R.drawable.ic_alert, tr(R.string.confirm_first_hint), c.warn, Modifier.testTag("confirm_first"))
        }
    }
}

// Draws a labelled row with trailing content above a thin divider.
@Composable
private fun DetailRow(text: String, content: @Composable () -> Unit) {
    val c = Tv.c
    // The label has weight 1 and takes whatever width the content leaves, so the content sits at
    // the trailing edge at its own width. The row height is fixed at 56dp.
    Row(
        Modifier.fillMaxWidth().height(56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            color = c.sub,
            fontSize = 14.sp
        )
        content()
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
}

/**
 * Shows the outcome of a sent transaction from the model's txStatus: an icon, a title and lead
 * text for Pending, Success or Failed, then amount, recipient, fee and a link to the explorer.
 */
@Composable
fun ResultScreen(model: WalletViewModel, result: Screen.TxResult) {
    val c = Tv.c
    val uriHandler = LocalUriHandler.current
    val tx = result.tx
    val chain = tx.chain
    val decimals = if (tx.kind == TxKind.USDT) chain.usdtDecimals else chain.nativeDecimals
    val sym = if (tx.kind == TxKind.USDT) "USDT" else chain.nativeSymbol
    // Read from the model, so this page recomposes as the status moves on from Pending.
    val st = model.txStatus
    // Both the footer button and system back return to the home screen stored in the result.
    val done: () -> Unit = { model.backHome(result.home) }
    BackHandler(onBack = done)
    TvPage(
        footer = {
            TvButton(
                tr(if (st is TxStatus.Success) R.string.done else R.string.back_home),
                done,
                modifier = Modifier.fillMaxWidth(),
            )
        },
    ) {
        Spacer(Modifier.height(90.dp))
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The when expressions below have no else branch and compile, so these three cases
            // cover every TxStatus.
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
                    // result.uncertain picks a different lead for Pending; once the status leaves
                    // Pending the flag is no longer read.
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
            // Amount text here is formatUnits without thousands grouping, unlike the headline on
            // ConfirmScreen.
            Text(Codec.formatUnits(tx.amount, decimals) + " " + sym, color = c.text, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
        }
        DetailRow(tr(R.string.to_address)) {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.End,
            ) {
                // Only the shortened address sits inside the SelectionContainer, so selecting
                // copies that short form.
                SelectionContainer { Text(shortAddr(tx.to),
                    color = c.sub, fontSize = 13.sp, fontFamily = FontFamily.Monospace, style = LtrText, textAlign = TextAlign.End) }
            }
        }
        DetailRow(tr(R.string.result_fee)) {
            val ok = st as? TxStatus.Success
            val fail = st as? TxStatus.Failed
            Text(
                when {
                    // The fee always uses native decimals and symbol, even for a USDT transfer, and
                    // takes its figure from Success rather than from result.tx.
                    ok != null -> Codec.formatUnits(ok.feeRaw, chain.nativeDecimals) + " " + chain.nativeSymbol
                    // A failure that was never sent shows its own fee text; any other failure
                    // shows the fee as unknown, and Pending shows that it is still being fetched.
                    fail?.notSent == true -> tr(R.string.fee_not_sent)
                    fail != null -> tr(R.string.fee_unknown)
                    else -> tr(R.string.fetching_fee)
                },
                color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End,
            )
        }
        // Opens the transaction in the network's explorer; a failure to open it is ignored.
        Row(Modifier.fillMaxWidth().height(52.dp).clickable {
            // The URL is explorerTxUrl with the txid appended directly, so explorerTxUrl must end
            // where the id belongs.
            runCatching { uriHandler.openUri(chain.network.explorerTxUrl + result.txid) }
        }, verticalAlignment = Alignment.CenterVertically) {
            Text(tr(R.string.tx_hash), Modifier.weight(1f),
                color = c.sub, fontSize = 14.sp)
            Text(shortAddr(result.txid), Modifier.testTag("txid"),
                color = c.link, fontSize = 15.sp, fontWeight = FontWeight.Bold, style = LtrText)
        }
    }
}
