package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.chain.TronSponsor

/** Asks the sponsor for an energy rent offer covering this transfer. */
internal suspend fun WalletViewModel.rentQuoteLookup(
    spec: SponsorSpec,
    c: Screen.Confirm,
): TronSponsor.RentOffer? {
    // The offer depends on sender, recipient and amount; the caller treats null as no rent.
    return TronSponsor.rentQuote(
        client, spec, c.tx.from, c.tx.to, c.tx.amount,
    )
}
