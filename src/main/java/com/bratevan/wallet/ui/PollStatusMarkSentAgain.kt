package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SignedTx

/** Mark the entry as sent in the persisted sent store. */
internal class PollStatusMarkSentAgain(
    private val viewModel: WalletViewModel,
    private val tx: PreparedTx,
    private val path: String,
    private val signed: SignedTx,
) {
    suspend operator fun invoke() {
        // Same call as PollStatusMarkSent; it targets the one chain id, path and txid entry.
        viewModel.sentStore.markSent(tx.chain.id, path, signed.txid)
    }
}
