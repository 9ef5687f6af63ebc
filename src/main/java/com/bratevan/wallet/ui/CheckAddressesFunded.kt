package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.ChainAddress
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Runs [addressHasFunds] for every address in parallel instead of awaiting
 *  each sequentially. */
suspend fun checkAddressesFunded(addrs: List<ChainAddress>, viewModel: WalletViewModel): List<Boolean?> =
    coroutineScope { addrs.map { addr -> async { addressHasFunds(addr, viewModel) } }.awaitAll() }
