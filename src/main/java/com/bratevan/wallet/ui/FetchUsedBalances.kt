package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.Balances
import com.bratevan.wallet.wallet.ChainAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches the balances of a discovered address on the IO dispatcher.
internal suspend fun WalletViewModel.fetchUsedBalances(address: ChainAddress): Balances =
    withContext(Dispatchers.IO) { address.chain.fetchBalances(client, address.address) }
