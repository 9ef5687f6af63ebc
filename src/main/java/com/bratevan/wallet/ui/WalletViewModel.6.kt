package com.bratevan.wallet.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.NetworkUncertainException
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.TronSponsor
import com.bratevan.wallet.chain.TxStatus
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class WalletViewModel(app: Application) : AndroidViewModel(app) {

    private companion object

    suspend fun pollTronResult(
        tx: PreparedTx,
        mainId: String,
        first: TronSponsor.Result?,
        resubmit: () -> TronSponsor.Result,
    ) {
        val proxyPath = tx.chain.network.proxyPath
        // No first result means the relay never accepted the tx; it must be re-submitted.
        var needsResubmit = first == null
        // A first result that is present but unsuccessful is not re-submitted; it is only polled.
        if (first?.success == true) {
            setTxStatus(TxStatus.Success(BigInteger.ZERO))
            setHistory(null)
            return
        }
        // Poll every 4 s, at most 60 times.
        repeat(60) { attempt ->
            delay(4_000)
            // Re-submit on the first tick and every third tick after it until the relay accepts it.
            if (needsResubmit && attempt % 3 == 0) {
                try {
                    withContext(Dispatchers.IO) { resubmit() }
                    // Cleared before saving, so a later tick does not re-submit again.
                    needsResubmit = false
                    withContext(Dispatchers.IO) { savePendingTron(tx, proxyPath, mainId) }
                } catch (_: NetworkUncertainException) {
                    // Proxy flake — keep polling.
                } catch (e: ChainException) {
                    // A rejected re-submit may mean an earlier copy already landed; a failed
                    // lookup counts as not on chain.
                    val onChain = runCatching {
                        withContext(Dispatchers.IO) { isTronOnChain(tx, mainId) }
                    }.getOrNull()
                    if (onChain != true) {
                        withContext(Dispatchers.IO) { dropPendingTron(tx, proxyPath, mainId) }
                        setTxStatus(TxStatus.Failed(BigInteger.ZERO, e.message ?: "", true))
                        setHistory(null)
                        return
                    }
                    // Already on chain, so stop re-submitting and poll its status instead.
                    needsResubmit = false
                }
            }
            if (!needsResubmit) {
                val st = runCatching {
                    withContext(Dispatchers.IO) { tronStatus(tx, mainId) }
                }.getOrNull()
                // Pending or a failed lookup keeps polling; if all 60 ticks pass, the function
                // returns without setting any status.
                if (st != null && st != TxStatus.Pending) {
                    setTxStatus(st)
                    setHistory(null)
                    return
                }
            }
        }
    }
}
