package com.bratevan.wallet.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.NetworkUncertainException
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.i18n.Txt
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WalletViewModel(app: Application) : AndroidViewModel(app) {

    private val SPONSORED_POLLS = 75
    private val SPONSORED_POLL_MS = 4000L
    private val SPONSORED_RECHECK_EVERY = 3           // re-run the call-id lookup on every third poll while it is still uncertain
    /**
     * Sponsored tx: polls up to [SPONSORED_POLLS] times, [SPONSORED_POLL_MS] apart. While the submission is uncertain
     * and no call id is known, the call-id lookup is re-run every [SPONSORED_RECHECK_EVERY] polls. Once a call id is
     * known its status decides the outcome: code 200 is success, code >= 400 is a revert. If no outcome is reached
     * within the polls, the status is left as it is.
     */
    private suspend fun pollSponsored(tx: PreparedTx, q: FeeQuote, opHash: String, params: JSONObject,
                                      firstCallId: String?, uncertain: Boolean) {
        // Without a sponsor the tx status is left untouched.
        val net = tx.chain.network; val sponsor = net.sponsor ?: return
        // No call id and no doubt about the submission: nothing to poll.
        if (!uncertain && firstCallId == null) {
            setTxStatus(TxStatus.Success(BigInteger.ZERO)); setHistory(null); return
        }
        var callsId: String? = firstCallId
        var unresolved = uncertain
        // The wait is at most 75 × 4000 ms, about five minutes.
        repeat(SPONSORED_POLLS) { steps ->
            delay(SPONSORED_POLL_MS)
            // steps counts from 0, so the lookup runs after the first delay and then on polls 3,
            // 6, 9 and so on.
            if (unresolved && callsId == null && steps % SPONSORED_RECHECK_EVERY == 0) {
                try {
                    val id = withContext(Dispatchers.IO) { sponsoredCallId(sponsor, q, params) }
                    // This is cleared before the null check, so any lookup that returns, with or
                    // without an id, ends the lookups for good.
                    unresolved = false
                    callsId = id
                    // A lookup that succeeds but yields no call id counts as settled, and polling
                    // ends as a success.
                    if (id == null) {
                        withContext(Dispatchers.IO) { sponsoredSettled(tx, net, opHash) }
                        setTxStatus(TxStatus.Success(BigInteger.ZERO)); setHistory(null); return
                    }
                    withContext(Dispatchers.IO) { sponsoredCallIdFound(tx, net, opHash, id) }
                } catch (e: NetworkUncertainException) {
                    // Still uncertain: go on with whatever call id is known.
                } catch (e: ChainException) {
                    withContext(Dispatchers.IO) { sponsoredFailureReport(tx, net, opHash) }
                    setTxStatus(TxStatus.Failed(BigInteger.ZERO, e.message ?: "", true)); setHistory(null); return
                }
            }

            // With no call id yet there is no status to ask for, so this poll only waits for the
            // next lookup.
            val id = callsId ?: return@repeat
            val status = withContext(Dispatchers.IO) { sponsoredStatus(sponsor, id) }
            when {
                status.code == 200 -> {
                    // A missing tx hash still counts as success, but the update call and the
                    // screen change are skipped.
                    status.txHash?.let { h ->
                        withContext(Dispatchers.IO) { sponsoredUsedUpdate(tx, net, opHash, h) }
                        // Point the result screen at the landed tx if it still shows this operation.
                        (getScreen() as? Screen.TxResult)?.takeIf { it.txid == opHash }?.let {
                            setScreen(it.copy(txid = h, pending = false, confirmed = true))
                        }
                    }
                    markSponsoredUsed(tx.chain, tx.from)
                    setTxStatus(TxStatus.Success(BigInteger.ZERO)); setHistory(null); return
                }
                // Any other code leaves the outcome open, and polling goes on.
                status.code >= 400 -> {
                    withContext(Dispatchers.IO) { sponsoredRejected(tx, net, opHash) }
                    setTxStatus(TxStatus.Failed(BigInteger.ZERO,
                        Txt.t(R.string.sponsor_reverted))); setHistory(null); return
                }
                else -> {}
            }
        }
    }

}
