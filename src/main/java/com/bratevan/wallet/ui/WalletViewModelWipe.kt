package com.bratevan.wallet.ui

import androidx.lifecycle.viewModelScope
import com.bratevan.wallet.wallet.WalletKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun WalletViewModel.wipe() {
    viewModelScope.launch {
        // The wipe completes before any state is reset, so the account list reloaded next reflects
        // the wiped store.
        withContext(Dispatchers.IO) { repo.wipeAll() }
        accounts = accountStore.list()
        // Back to a single mnemonic wallet at index 0.
        walletKinds = mapOf(0 to WalletKind.MNEMONIC)
        currentAccount = 0; discoveredAccounts = 0
        biometricEnabled = false
        bioEnrollPending = null
        setScreen(Screen.Welcome)
    }
}
