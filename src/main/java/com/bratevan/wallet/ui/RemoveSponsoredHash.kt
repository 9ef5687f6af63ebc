/*
 * Deletes the sent-store entry keyed by chain id, the network's proxy path and the hash.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.NetworkConfig
import com.bratevan.wallet.chain.PreparedTx

/** Remove a sponsored entry for this network from the sent store. */
internal suspend fun WalletViewModel.removeSponsoredHash(
    p: PreparedTx, net: NetworkConfig, h: String,
) {
    sentStore.remove(p.chain.id, net.proxyPath, h)
}
