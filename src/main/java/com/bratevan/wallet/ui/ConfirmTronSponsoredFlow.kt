package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.NetworkConfig
import com.bratevan.wallet.chain.NetworkUncertainException
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SponsorException
import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.chain.TronSponsor
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.Credential
import com.bratevan.wallet.wallet.WalletService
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
    signingAccount: Account?,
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
            withContext(Dispatchers.IO) { TronSponsor.submit(client, quote, signed.feeTx, signed.mainTx) }
        } catch (uncertain: NetworkUncertainException) {
            null
        }
        // The send is recorded only when the sponsor result is known; otherwise the result screen is
        // told the outcome is uncertain.
        if (sponsorResult != null) {
            withContext(Dispatchers.IO) { pollTronMarkSent(tx, net.proxyPath, signed.mainId) }
        }
        txStatus = TxStatus.Pending
        screen =
            Screen.TxResult(
                confirm.home,
                tx,
                signed.mainId,
                sponsorResult == null,
                quote,
                tronSponsored = true,
            )
        // Cleared before polling because the poll is awaited inside this try, so the finally block
        // only runs once polling ends.
        sendBusy = false
        history = null
        pollTronSponsored(tx, quote, signed, sponsorResult)
    } catch (cancelled: CancellationException) {
        // Rethrown so a cancelled coroutine stays cancelled and skips the cleanup and error
        // message below.
        throw cancelled
    } catch (fail: Throwable) {
        // savedId is a shared reference, so an id stored in it during signing is visible here and
        // gets cancelled.
        savedId.element?.let { orphanId ->
            runCatching { withContext(Dispatchers.IO) { removeSponsoredHash(tx, net, orphanId) } }
        }
        submitted = null
        // Chain errors carry their own message; anything else gets a generic one.
        sendError = if (fail is ChainException) {
            fail.message
        } else {
            Txt.t(R.string.err_send_failed, fail.javaClass.simpleName)
        }
    } finally {
        sendBusy = false
    }
}

/** Checks the quote, signs the sponsored pair with the account's key and records it as unsent. */
internal fun WalletViewModel.signSponsored(
    signingAccount: Account?, quote: FeeQuote, spec: SponsorSpec, tx: PreparedTx,
    cred: Credential, net: NetworkConfig, savedId: Ref.ObjectRef<String?>,
): TronSponsor.Signed {
    // A missing account fails with the same error as an address mismatch.
    if (signingAccount == null) throw ChainException(Txt.t(R.string.err_address_mismatch))
    try {
        TronSponsor.check(quote, spec, tx.from, tx.to, tx.amount)
    } catch (e: SponsorException) {
        throw ChainException(Txt.t(R.string.sponsor_check_failed, e.message))
    }
    val key = WalletService.signingKey(vault.openWallets(cred), signingAccount, tx.chain)
    if (!tx.chain.coinType.deriveAddress(key).equals(tx.from, ignoreCase = true)) {
        throw ChainException(Txt.t(R.string.err_address_mismatch))
    }
    val signed = TronSponsor.sign(client, net, spec, quote, key)
    sentStore.addUnsentSponsored(tx, signed.mainId, TronSponsor.encodeRaw(quote, signed), quote.total)
    // Set only after the record is stored, so the caller cancels only what was recorded.
    savedId.element = signed.mainId
    return signed
}
