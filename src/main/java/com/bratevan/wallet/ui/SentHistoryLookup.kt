/*
 * Suspends to read the stored sent transactions for one address, scoped by chain id and network
 * proxy path.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.TxRecord
import com.bratevan.wallet.wallet.ChainAddress

internal class SentHistoryLookup(
    private val viewModel: WalletViewModel,
    private val chain: ChainAdapter,
    private val address: ChainAddress,
) {
    suspend operator fun invoke(): List<TxRecord> =
        viewModel.sentStore.list(
            chain.id,
            chain.network.proxyPath,
            address.address,
            address.account == 0,
        )
}
