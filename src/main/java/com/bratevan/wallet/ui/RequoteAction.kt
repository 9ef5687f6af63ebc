package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.Codec
import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.i18n.Txt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigInteger

/** Re-quotes the sponsored fee for an open Confirm screen and applies the fresh quote. */
internal suspend fun WalletViewModel.requoteAction(
    c: Screen.Confirm,
    onDone: (Screen.Confirm?) -> Unit,
    spec: SponsorSpec,
) {
    try {
        val quote = withContext(Dispatchers.IO) { requoteSponsor(c, spec) }
        val usdt = loadedBalances(c.tx.chain.id)?.usdt
        // Drop the quote if the screen changed while it was loading; the finally block still
        // clears quoteBusy.
        if (screen != c) return
        // The USDT balance no longer covers the amount plus the fresh fee
        if (quote != null && usdt != null &&
            usdt < c.tx.amount + quote.total
        ) {
            // The quote is kept for display but cannot be used, so the sponsor path is switched
            // off.
            screen = c.copy(
                sponsor = quote,
                useSponsor = false,
                sponsorOk = false,
            )
            onDone(null)
            return
        }
        if (quote != null) {
            // Sponsoring is forced on when the native balance cannot pay, and rent is dropped
            // because the two are not used together.
            val useSponsor = c.useSponsor || !c.payable
            val updated = c.copy(
                sponsor = quote,
                useSponsor = useSponsor,
                useRent = c.useRent && !useSponsor,
                sponsorOk = true,
            )
            screen = updated
            // Notify when the refreshed quote is more than 5% above the previous one
            val oldTotal = c.sponsor?.total
            // Compared in whole numbers, with no decimals. For an old total of 100, a new 106
            // gives 10600 > 10500 and a notice, while 105 gives none. No earlier quote always
            // counts as a jump.
            val bigJump = oldTotal == null ||
                quote.total * BigInteger.valueOf(100) >
                oldTotal * BigInteger.valueOf(105)
            if (bigJump) {
                feeNotice = Txt.t(
                    R.string.sponsor_fee_updated,
                    Codec.formatUnits(quote.total, c.tx.chain.usdtDecimals),
                )
            }
            // Null after a notice, so the user looks at the new fee before going on.
            onDone(if (bigJump) null else updated)
        } else {
            // The native coin is named only when paying in it still works; otherwise the error is
            // cleared.
            sendError = if (c.nativeOk) {
                Txt.t(R.string.sponsor_unavailable, c.tx.chain.nativeSymbol)
            } else null
            screen = c.copy(
                sponsor = null,
                useSponsor = false,
            )
            onDone(null)
        }
    } finally {
        // Released on every way out, including failures and cancellation
        quoteBusy = false
    }
}
