package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.AddressSafety
import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.Chains
import com.bratevan.wallet.chain.TronAdapter
import com.bratevan.wallet.chain.TxKind

private fun readAmount(amount: androidx.compose.runtime.MutableState<String>): String = amount.value

private fun readNote(note: androidx.compose.runtime.MutableState<String>): String = note.value

private fun readToggle(toggle: androidx.compose.runtime.MutableState<Boolean>): Boolean = toggle.value

private fun setFlag(flag: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun readFlag(flag: androidx.compose.runtime.MutableState<Boolean>): Boolean = flag.value

private fun setToggle(toggle: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    toggle.value = value
}

private fun readText(text: androidx.compose.runtime.MutableState<String>): String = text.value

private fun backHomeAction(model: WalletViewModel, send: Screen.Send) {
    model.backHome(send.home)
}

private fun copySend(send: Screen.Send, amount: androidx.compose.runtime.MutableState<String>, note: androidx.compose.runtime.MutableState<String>): Screen.Send {
    // Copies the current amount and note text into the screen state; other fields keep their
    // values.
    return send.copy(amount = readAmount(amount), note = readNote(note))
}

private fun onQrScanned(
    adapter: ChainAdapter,
    send: Screen.Send,
    wrongChainMsg: (String) -> String,
    tokenMismatchMsg: String,
    model: WalletViewModel,
    unsafeQrRaw: String?,
    showScanner: androidx.compose.runtime.MutableState<Boolean>,
    scannedErr: androidx.compose.runtime.MutableState<String?>,
    to: androidx.compose.runtime.MutableState<String?>,
    raw: String,
) {
    // The scanner is closed before parsing, so it is dismissed on every outcome, errors included.
    showScanner.value = false
    val p = AddressSafety.parseQr(raw)
    val og = p.address
    // singleOnly is false only for the Tron adapter.
    val qrCheck = AddressSafety.checkQr(p,
        singleOnly = adapter.id != TronAdapter.id,
        adapter.network.chainId,
        adapter.network.usdtContract,
        sendIsUsdt = send.kind == TxKind.USDT)
    if (qrCheck is AddressSafety.QrCheck.WrongChain) {
        // The Tron adapter is skipped when naming the chain. With no match, the message falls back
        // to "chainId N" built from the scanned id.
        val name = Chains.all.firstOrNull { it.id != TronAdapter.id && it.network.chainId == qrCheck.qrChainId }?.networkName
        scannedErr.value = wrongChainMsg(name ?: "chainId ${qrCheck.qrChainId}")
    } else if (qrCheck is AddressSafety.QrCheck.WrongToken) {
        // Scanning a QR for a different token on the right chain — same class of trap as wrong chain.
        scannedErr.value = tokenMismatchMsg
    } else if (adapter.isValidAddress(og)) {
        // Only an address valid for this adapter clears both the scan error and the model's send
        // error.
        to.value = og; scannedErr.value = null; model.clearSendError()
    } else if (Chains.networksForAddress(og).isNotEmpty()) {
        // The address is accepted, but the scan error and the model's send error are left as they
        // were.
        to.value = og // address belongs to another known network
    } else {
        // unsafeQrRaw may be null, which clears the error instead of setting one.
        scannedErr.value = unsafeQrRaw
    }
}
