/*
 * Queries a signed transaction's status by its id through the prepared transaction's chain adapter
 * and the view model's client.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SignedTx
import com.bratevan.wallet.chain.TxStatus

/** Query the status of the signed transaction. */
internal class PollStatusTxStatus(
    private val tx: PreparedTx,
    private val viewModel: WalletViewModel,
    private val signed: SignedTx,
) {
    suspend operator fun invoke(): TxStatus = tx.chain.txStatus(viewModel.client, signed.txid)
}
