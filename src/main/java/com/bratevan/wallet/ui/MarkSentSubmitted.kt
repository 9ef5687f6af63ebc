package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.NetworkConfig
import com.bratevan.wallet.chain.PreparedTx

/** Marks the sent-store entry kept under [opHash] as submitted with the returned [id]. */
internal suspend fun markSentSubmitted(
    model: WalletViewModel,
    tx: PreparedTx,
    config: NetworkConfig,
    opHash: String,
    id: String,
) {
    // Uses the transaction's chain id and the network's proxy path alongside opHash.
    model.sentStore.markSubmitted(tx.chain.id, config.proxyPath, opHash, id)
}
