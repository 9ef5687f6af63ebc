package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SignedTx

/** Hand an already-signed transaction to the network. */
fun WalletViewModel.broadcastSigned(p: PreparedTx, signed: SignedTx) {
    p.chain.broadcast(client, signed)
    // Marked sent only after broadcast returns; a throwing broadcast leaves it unsent.
    sentStore.markSent(p.chain.id, p.chain.network.proxyPath, signed.txid)
}
