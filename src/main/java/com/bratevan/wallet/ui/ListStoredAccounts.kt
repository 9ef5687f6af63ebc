package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.Account
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Lists the stored accounts on the IO dispatcher.
internal suspend fun WalletViewModel.listStoredAccounts(): List<Account> =
    withContext(Dispatchers.IO) { accountStore.list() }
