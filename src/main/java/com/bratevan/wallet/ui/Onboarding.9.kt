package com.bratevan.wallet.ui

import androidx.compose.runtime.MutableState
import com.bratevan.wallet.wallet.MnemonicQrInput
import com.bratevan.wallet.wallet.PrivateKeyInput
import com.bratevan.wallet.wallet.WalletService

private fun MutableState<Boolean>.readFlag(): Boolean = value

private fun MutableState<Boolean>.setFlag(v: Boolean) { value = v }

private fun MutableState<String>.setText(v: String) { value = v }

private fun MutableState<String>.readText(): String = value

/**
 * Without JvmName the nullable and non-null overloads share one JVM signature and clash.
 */
@JvmName("setOptionalText")
private fun MutableState<String?>.setText(v: String?) { value = v }

@JvmName("readOptionalText")
private fun MutableState<String?>.readText(): String? = value

internal fun handleScanResult(
    home: Screen.Home?,
    raw: String,
    scanning: MutableState<Boolean>,
    confirming: MutableState<Boolean>,
    mnemonicInput: MutableState<String>,
    stage: MutableState<String?>,
    restoreInvalidMsg: String,
) {
    // Scanning stops before any branch, so the scanner closes on every outcome.
    scanning.setFlag(false)
    val cleaned = raw
    // Private key input is only accepted when a home screen is given, and is checked
    // before the scan is parsed as a mnemonic.
    if (home != null && PrivateKeyInput.looksLike(cleaned)) {
        // Private key input sets confirming; a valid mnemonic below clears it.
        confirming.setFlag(true)
        mnemonicInput.setText(cleaned.trim())
        stage.setText(null)
        return
    }
    val parsed = MnemonicQrInput.parse(cleaned)
    // A validator that throws counts as invalid, so a bad scan shows the restore message instead
    // of crashing.
    if (parsed != null && runCatching { WalletService.isValidMnemonic(parsed) }.getOrDefault(false)) {
        confirming.setFlag(false)
        mnemonicInput.setText(parsed)
        stage.setText(null)
    } else {
        // Unparsable scan or invalid mnemonic
        stage.setText(restoreInvalidMsg)
    }
}
