package com.bratevan.wallet.ui

/** How many accounts are stored in the account store. */
suspend fun countStoredAccounts(viewModel: WalletViewModel): Int =
    viewModel.accountStore.list().size
