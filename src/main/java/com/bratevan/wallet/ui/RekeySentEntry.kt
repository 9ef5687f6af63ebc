package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.NetworkConfig
import com.bratevan.wallet.chain.PreparedTx

/** Rekeys the sent-store entry from [opHash] to the on-chain [hash]. */
internal suspend fun rekeySentEntry(
    model: WalletViewModel,
    tx: PreparedTx,
    config: NetworkConfig,
    opHash: String,
    hash: String,
) {
    // Chain id and proxy path come from tx and config, as in markSentSubmitted.
    model.sentStore.rekey(tx.chain.id, config.proxyPath, opHash, hash)
}
