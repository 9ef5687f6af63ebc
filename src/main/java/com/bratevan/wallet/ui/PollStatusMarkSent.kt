package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SignedTx

/** Mark the entry as sent in the persisted sent store. */
internal class PollStatusMarkSent(
    private val viewModel: WalletViewModel,
    private val tx: PreparedTx,
    private val path: String,
    private val signed: SignedTx,
) {
    suspend operator fun invoke() {
        // Uses the chain id, path and txid key that PollStatusRemove also uses.
        viewModel.sentStore.markSent(tx.chain.id, path, signed.txid)
    }
}
