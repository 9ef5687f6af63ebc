package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.Credential

// Decrypt the phrase with the credential the UI just produced.
internal suspend fun WalletViewModel.unlockMnemonic(cred: Credential): String = openVault(cred)
