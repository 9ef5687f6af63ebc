/*
 * Sends a signed transaction through the prepared transaction's chain adapter, using the view
 * model's client.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SignedTx

/** Broadcast the signed transaction. */
internal class PollStatusBroadcast(
    private val tx: PreparedTx,
    private val viewModel: WalletViewModel,
    private val signed: SignedTx,
) {
    suspend operator fun invoke(): String = tx.chain.broadcast(viewModel.client, signed)
}
