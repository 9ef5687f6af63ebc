package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.chain.SponsoredTransfer

/**
 * Check up to five sponsored transfers still waiting for a transaction hash: a returned hash
 * replaces the entry's txid, an error status removes the entry.
 */
internal fun syncSponsoredHistory(model: WalletViewModel, adapter: ChainAdapter, spec: SponsorSpec) {
    // At most five per call; the remainder wait for later syncs.
    for (h in model.sentStore.sponsoredAwaitingHash(adapter.id, adapter.network.proxyPath).take(5)) {
        val status = SponsoredTransfer.status(model.client, spec, h.callId!!)
        // Statuses below 400 without a hash keep the entry for a later check.
        if (status.code == 200 && status.txHash != null) {
            model.sentStore.rekey(adapter.id, adapter.network.proxyPath, h.txid, status.txHash)
        } else if (status.code >= 400) {
            // Error status: drop the entry.
            model.sentStore.remove(adapter.id, adapter.network.proxyPath, h.txid)
        }
    }
}
