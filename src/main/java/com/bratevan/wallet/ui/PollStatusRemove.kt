/*
 * Deletes one sent-store entry, keyed by the chain id, the path and the signed transaction's id.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SignedTx

/** Remove the entry from the persisted sent store. */
internal class PollStatusRemove(
    private val viewModel: WalletViewModel,
    private val tx: PreparedTx,
    private val path: String,
    private val signed: SignedTx,
) {
    suspend operator fun invoke() {
        // This is the same three-part key that markSent uses to record the entry.
        viewModel.sentStore.remove(tx.chain.id, path, signed.txid)
    }
}
