package com.bratevan.wallet.ui

// The seed saved by older builds, if any.
internal fun WalletViewModel.loadLegacyMnemonic(): String? = vault.loadLegacy()
