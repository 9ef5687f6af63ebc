package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SignedTx

/** Removes the stored record of a signed transaction. */
fun WalletViewModel.forgetSentTx(p: PreparedTx, st: SignedTx) {
    // Same chain id, proxy path and txid key that markSent uses.
    sentStore.remove(p.chain.id, p.chain.network.proxyPath, st.txid)
}
