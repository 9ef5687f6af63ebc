package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.NetworkConfig
import com.bratevan.wallet.chain.NetworkUncertainException
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.chain.SponsoredTransfer
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.Credential
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Body of the sponsored send that `confirmSponsored` launches. */
internal suspend fun WalletViewModel.runSponsoredConfirm(
    confirm: Screen.Confirm,
    tx: PreparedTx,
    quote: FeeQuote,
    opHash: Ref.ObjectRef<String?>,
    account: Account?,
    config: NetworkConfig,
    spec: SponsorSpec,
    credential: Credential,
) {
    try {
        val (result, txId) = withContext(Dispatchers.IO) {
            // The signed call-set is filed before sending, so every later path can remove or mark
            // it by its hash.
            signSponsored(account, config, tx, quote, spec, credential, opHash)
        }
        // A NetworkUncertainException leaves the submission's fate unknown;
        // the result screen and the poll are told so.
        var callId: String? = null
        val uncertain = try {
            callId = withContext(Dispatchers.IO) { submitSponsored(spec, quote, result) }
            withContext(Dispatchers.IO) {
                val id = callId
                // A null call id drops the record. A NetworkUncertainException skips this block
                // and leaves the record tracked.
                if (id == null) sentStore.remove(tx.chain.id, config.proxyPath, txId)
                else sentStore.markSubmitted(tx.chain.id, config.proxyPath, txId, id)
            }
            false
        } catch (e: NetworkUncertainException) {
            true
        }
        txStatus = TxStatus.Pending
        screen = Screen.TxResult(confirm.home, tx, txId, uncertain, quote, false)
        // Cleared here as well, so the result screen isn't busy while pollSponsored runs.
        sendBusy = false
        history = null
        pollSponsored(tx, quote, txId, result, callId, uncertain)
    } catch (ce: CancellationException) {
        // Cancellation must propagate rather than surface as a send error.
        throw ce
    } catch (t: Throwable) {
        // Best effort: a failing removal must not replace the error shown below.
        opHash.element?.let { stuck ->
            runCatching {
                withContext(Dispatchers.IO) {
                    sentStore.remove(tx.chain.id, config.proxyPath, stuck)
                }
            }
        }
        submitted = null
        // A refused quote (HTTP 409) is replaced at once; the error below asks to check the new fee.
        if (t is SponsoredTransfer.RequoteException) requote(confirm, silent = true)
        sendError = when (t) {
            is SponsoredTransfer.RequoteException -> Txt.t(R.string.sponsor_quote_expired)
            // Protocol refusals carry their own message; anything else
            // gets generic copy.
            is ChainException -> t.message
            else -> Txt.t(R.string.err_send_failed, t.javaClass.simpleName)
        }
    } finally {
        // Runs on every exit, cancellation included.
        sendBusy = false
    }
}
