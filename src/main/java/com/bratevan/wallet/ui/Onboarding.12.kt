package com.bratevan.wallet.ui

import androidx.compose.runtime.MutableState

// Small helpers that set text state for the password, import and unlock fields and that
// return from the view-mnemonic screen to home.
private fun backHomeFromViewMnemonic(model: WalletViewModel, mnemonic: Screen.ViewMnemonic) {
    // Home comes from the ViewMnemonic screen itself.
    model.backHome(mnemonic.home)
}

/**
 * Writing state.value replaces the whole text as typed, unvalidated, and makes Compose readers of
 * this state recompose.
 */
private fun setPasswordFieldA(state: MutableState<String>, s: String) { state.value = s }

private fun setPasswordFieldB(state: MutableState<String>, s: String) { state.value = s }

private fun setPasswordFieldC(state: MutableState<String>, s: String) { state.value = s }

internal fun setImportFieldA(state: MutableState<String>, s: String) { state.value = s }

internal fun setImportFieldB(state: MutableState<String>, s: String) { state.value = s }

private fun setUnlockField(state: MutableState<String>, s: String) { state.value = s }
