package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.NetworkConfig
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.TronSponsor

/**
 * Records a signed Tron rental's main transaction as sent.
 */
internal fun WalletViewModel.markTronRentSent(
    tx: PreparedTx,
    config: NetworkConfig,
    signed: TronSponsor.RentSigned,
) {
    // Only the main transaction's id is recorded, keyed by chain id and proxy path.
    sentStore.markSent(tx.chain.id, config.proxyPath, signed.mainId)
}
