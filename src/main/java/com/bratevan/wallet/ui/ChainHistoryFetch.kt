/*
 * Suspends to load the transaction history of one address from a chain adapter, using the view
 * model's client.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.TxRecord
import com.bratevan.wallet.wallet.ChainAddress

internal class ChainHistoryFetch(
    private val chain: ChainAdapter,
    private val viewModel: WalletViewModel,
    private val address: ChainAddress,
) {
    suspend operator fun invoke(): List<TxRecord> =
        chain.fetchHistory(viewModel.client, address.address)
}
