package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.NetworkConfig
import com.bratevan.wallet.chain.NetworkUncertainException
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.Credential
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Signs a TRON sponsored spend, fetches the sponsor result and submits it, then shows the
// result screen and polls the transaction. On failure the saved submission is cleaned up and
// the error is shown; the busy flag is always cleared.
internal suspend fun WalletViewModel.confirmTronSponsoredFlow(
    confirm: Screen.Confirm,
    tx: PreparedTx,
    quote: FeeQuote,
    savedId: Ref.ObjectRef<String?>,
    signingAccount: Account,
    spec: SponsorSpec,
    cred: Credential,
    net: NetworkConfig,
) {
    try {
        val signed = withContext(Dispatchers.IO) {
            signSponsored(signingAccount, quote, spec, tx, cred, net, savedId)
        }
        // An uncertain network outcome leaves the sponsor result unknown.
        val sponsorResult = try {
            withContext(Dispatchers.IO) { fetchSponsorResult(quote, signed) }
        } catch (uncertain: NetworkUncertainException) {
            null
        }
        // Submission happens only when the sponsor result is known; otherwise the result screen is
        // told the outcome is uncertain.
        if (sponsorResult != null) {
            withContext(Dispatchers.IO) { submitSponsored(tx, net, signed) }
        }
        setTxStatus(TxStatus.Pending)
        setScreen(
            Screen.TxResult(
                confirm.home,
                tx,
                signed.mainId,
                sponsorResult == null,
                quote,
                tronSponsored = true,
            ),
        )
        // Cleared before polling because the poll is awaited inside this try, so the finally block
        // only runs once polling ends.
        setSendBusy(false)
        setHistory(null)
        pollTronSponsored(tx, quote, signed, sponsorResult)
    } catch (cancelled: CancellationException) {
        // Rethrown so a cancelled coroutine stays cancelled and skips the cleanup and error
        // message below.
        throw cancelled
    } catch (fail: Throwable) {
        // savedId is a shared reference, so an id stored in it during signing is visible here and
        // gets cancelled.
        savedId.element?.let { orphanId ->
            runCatching { withContext(Dispatchers.IO) { cancelSponsored(tx, net, orphanId) } }
        }
        setSubmitted(null)
        // Chain errors carry their own message; anything else gets a generic one.
        val msg = if (fail is ChainException) {
            fail.message
        } else {
            Txt.t(R.string.err_send_failed, fail.javaClass.simpleName)
        }
        setSendError(msg)
    } finally {
        setSendBusy(false)
    }
}
