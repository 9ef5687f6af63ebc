package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.Account
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Stores the wallet's accounts up to the last used one, on the IO dispatcher.
internal suspend fun WalletViewModel.addDiscoveredAccounts(
    walletId: Int,
    lastUsed: Int,
): List<Account> = withContext(Dispatchers.IO) { accountStore.addThrough(walletId, lastUsed) }
