package com.bratevan.wallet.ui

/** Erase the vault and every per-wallet store. */
fun WalletViewModel.wipeAll() {
    // An exception from any step leaves the stores after it uncleared.
    vault.wipe()
    sentStore.clear()
    lock.clear()
    accountStore.clear()
}
