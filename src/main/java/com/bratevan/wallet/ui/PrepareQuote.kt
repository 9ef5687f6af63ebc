/*
 * Requests a sponsored fee quote for a transfer and retries once after one second if the first
 * attempt yields null.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.wallet.ChainAddress

import java.math.BigInteger

import kotlinx.coroutines.delay

internal suspend fun WalletViewModel.prepareQuote(
    chain: ChainAdapter,
    spec: SponsorSpec,
    from: ChainAddress,
    to: String,
    amount: BigInteger
): FeeQuote? {
    // A non-null first quote returns at once.
    sponsorQuote(chain, spec, from.address, to.trim(), amount)?.let { return it }
    // One retry after a short back-off.
    delay(1000)
    // A second null is passed back, so callers must handle a missing quote.
    return sponsorQuote(chain, spec, from.address, to.trim(), amount)
}
