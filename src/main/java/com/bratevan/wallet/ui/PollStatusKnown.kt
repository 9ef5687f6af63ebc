package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SignedTx

/** Whether the transaction is already known to the node. */
internal class PollStatusKnown(
    private val tx: PreparedTx,
    private val viewModel: WalletViewModel,
    private val signed: SignedTx,
) {
    /**
     * Looks up by txid only, on the chain the transaction was prepared for.
     */
    suspend operator fun invoke(): Boolean = tx.chain.isKnown(viewModel.client, signed.txid)
}
