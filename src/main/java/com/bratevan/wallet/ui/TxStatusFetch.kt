/*
 * Suspends to ask the chain adapter for one record's transaction status by its txid, through the
 * view model's client.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.TxRecord
import com.bratevan.wallet.chain.TxStatus

internal class TxStatusFetch(
    private val chain: ChainAdapter,
    private val viewModel: WalletViewModel,
    private val record: TxRecord,
) {
    suspend operator fun invoke(): TxStatus =
        chain.txStatus(viewModel.client, record.txid)
}
