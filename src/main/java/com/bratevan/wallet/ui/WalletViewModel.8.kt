package com.bratevan.wallet.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SignedTx
import com.bratevan.wallet.chain.TronAdapter
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.SentLog
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class WalletViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Suspends for at most 75 polls. If no final status arrives by then, it returns with txStatus
     * unchanged.
     */
    suspend fun pollStatus(prepared: PreparedTx, signed: SignedTx, uncertain: Boolean) {
        val proxyOf = prepared.chain.network.proxyPath
        val isTron = prepared.chain.id == TronAdapter.id
        var uncertainActive = uncertain
        // Poll every 4 s for up to ~5 min.
        repeat(75) {
            // The delay comes first, so the first check runs 4 s after the call.
            delay(4_000)
            if (uncertainActive) {
                // While uncertain, check whether the outcome was already recorded; if so,
                // stop treating the send as uncertain.
                val knownAlready = runCatching {
                    withContext(Dispatchers.IO) { Sync.isResolved(getApplication<Application>(), prepared, signed.txid) }
                }.getOrNull()
                // A failed lookup (null) is treated like false and falls through to the expiry
                // check.
                if (knownAlready == true) {
                    uncertainActive = false
                    withContext(Dispatchers.IO) { markUnknown(proxyOf, prepared, signed) }
                } else {
                    // If it is still unclear whether the network received this send but it
                    // has very likely expired, resolve it as not sent.
                    val entry = SentLog.Entry(
                        signed.txid, System.currentTimeMillis(), prepared.kind.name, prepared.to,
                        prepared.amount.toString(), prepared.from, "unsent", signed.raw, signed.expires
                    )
                    val now = System.currentTimeMillis()
                    // Only Tron sends can be resolved as never sent here. Other chains stay
                    // uncertain until a final status or a successful resubmit.
                    val veryLikelyExpired = isTron && SentLog.resolve(entry, false, true, now) == SentLog.Resolution.NEVER_SENT
                    if (veryLikelyExpired) {
                        withContext(Dispatchers.IO) { markNotSent(proxyOf, prepared, signed) }
                        txStatus = TxStatus.Failed(BigInteger.ZERO, Txt.t(R.string.result_not_sent), true)
                        history = null
                        return
                    }
                    // While still uncertain, resubmit the same signed transaction every third poll.
                    if (it % 3 == 0 && SentLog.canRebroadcast(entry, isTron, now)) {
                        // A failed resubmit is swallowed. The send stays uncertain, and the status
                        // is still fetched below.
                        val ok = runCatching { withContext(Dispatchers.IO) { rebroadcast(prepared, signed) } }
                        // A successful resubmit ends the uncertain state.
                        if (ok.isSuccess) {
                            uncertainActive = false
                            withContext(Dispatchers.IO) { markSent(proxyOf, prepared, signed) }
                        }
                    }
                }
            }
            // A failed fetch counts as Pending, and polling continues.
            val st = runCatching {
                withContext(Dispatchers.IO) { fetchStatus(prepared, signed) }
            }.getOrNull()
            if (st != null && st != TxStatus.Pending) {
                // Final status reached; resolve the uncertain result if one was recorded.
                if (uncertainActive) {
                    withContext(Dispatchers.IO) { finishUncertain(proxyOf, prepared, signed) }
                }
                txStatus = st; history = null; return
            }
        }
    }

}
