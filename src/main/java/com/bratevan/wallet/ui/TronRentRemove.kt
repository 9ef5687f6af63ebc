package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.NetworkConfig
import com.bratevan.wallet.chain.PreparedTx

/**
 * Removes the sent-store record for [id] on this chain and proxy path.
 */
internal fun WalletViewModel.removeTronRentSent(
    tx: PreparedTx,
    config: NetworkConfig,
    id: String,
) {
    // Same key that markTronRentSent writes, so passing its mainId undoes it.
    sentStore.remove(tx.chain.id, config.proxyPath, id)
}
