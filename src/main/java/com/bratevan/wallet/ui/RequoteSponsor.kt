package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.SponsorSpec

/**
 * Re-run the sponsored fee quote for the confirm screen's pending transfer under [spec].
 */
internal suspend fun WalletViewModel.requoteSponsor(c: Screen.Confirm, spec: SponsorSpec): FeeQuote? =
    sponsorQuote(c.tx.chain, spec, c.tx.from, c.tx.to, c.tx.amount)
