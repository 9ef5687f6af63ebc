package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SignedTx

/**
 * Stores a signed outgoing tx in the local sent pool.
 *
 * Calls [SentStore.markSent] with chain id, path, and signed tx id.
 *
 * [WalletViewModel.sentStore] records the tx; nothing is reported to the user and
 * [WalletViewModel] is not changed. Exceptions from storage are not caught here.
 */
internal class PollStatusBlock(
  internal val model: WalletViewModel,
  internal val tx: PreparedTx,
  internal val path: String,
  internal val signed: SignedTx,
) {
  internal suspend operator fun invoke() {
    // Only records the txid under chain id and path. No status is queried here, and storage errors
    // reach the caller.
    model.sentStore.markSent(tx.chain.id, path, signed.txid)
  }
}
