package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.PriceCodec
import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.i18n.Txt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigInteger

/** Re-quotes the energy rent for an open Confirm screen and applies the fresh offer. */
internal suspend fun WalletViewModel.requoteRentAction(
    c: Screen.Confirm,
    onDone: (Screen.Confirm?) -> Unit,
    spec: SponsorSpec,
) {
    try {
        val offer = withContext(Dispatchers.IO) { rentQuoteLookup(spec, c) }
        // A result for a screen that has since changed is thrown away.
        if (screen != c) return
        val balances = loadedBalances(c.tx.chain.id)
        // Balances that have not loaded do not block the offer; only a known native shortfall
        // does.
        if (offer == null ||
            (balances != null && balances.native < offer.trxNeeded)
        ) {
            sendError = Txt.t(R.string.rent_unavailable)
            screen = c.copy(
                useSponsor = !c.nativeOk && c.sponsor != null && c.sponsorOk,
                rent = null,
                useRent = false,
            )
            onDone(null)
            return
        }
        val updated = c.copy(rent = offer)
        screen = updated
        // Notify when the refreshed rent is more than 5% above the previous one
        val oldTotal = c.rent?.quote?.total
        // Same 5% rule as the sponsor re-quote: 100·new > 105·old, or no earlier offer.
        val bigJump = oldTotal == null ||
            offer.quote.total * BigInteger.valueOf(100) >
            oldTotal * BigInteger.valueOf(105)
        if (bigJump) feeNotice = Txt.t(
            R.string.rent_fee_updated,
            PriceCodec.formatCoin(
                offer.quote.total,
                c.tx.chain.nativeDecimals,
            ),
        )
        onDone(if (bigJump) null else updated)
    } finally {
        // Released on every way out, including failures and cancellation
        quoteBusy = false
    }
}
