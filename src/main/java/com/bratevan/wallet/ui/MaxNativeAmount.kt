package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.Codec
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.TronAdapter
import com.bratevan.wallet.i18n.Txt
import java.math.BigInteger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Send-Max splits the sender's **native** balance between the recipient and the
 * gas fee. The transaction is prepared on the IO dispatcher to read its fee: Tron
 * uses the expected fee, other chains the maximum fee plus 20%. The rest,
 * `native − fee`, is handed to [onAmount]; if nothing remains, an error is shown.
 * A [ChainException] shows its own message, any other failure the generic
 * estimate error. */
internal suspend fun maxNativeAmount(
    model: WalletViewModel,
    chain: ChainAdapter,
    native: BigInteger,
    onAmount: (String) -> Unit,
    prepare: suspend CoroutineScope.() -> PreparedTx,
) {
    try {
        val tx = withContext(Dispatchers.IO, prepare)
        val fee = if (chain.id == TronAdapter.id) {
            tx.feeExpected
        } else {
            // Adds 20% headroom in integer math, rounding down: a max fee of 1001 gives 6006 / 5 =
            // 1201.
            tx.feeMax.multiply(BigInteger.valueOf(6L)).divide(BigInteger.valueOf(5L))
        }
        val amount = native.subtract(fee)
        if (amount.signum() <= 0) {
            model.sendError = Txt.t(R.string.send_max_too_small, chain.nativeSymbol)
            return
        }
        onAmount(Codec.formatUnits(amount, chain.nativeDecimals))
    } catch (e: ChainException) {
        model.sendError = e.message
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not caught by the Throwable branch and
        // shown as an estimate error.
        throw e
    } catch (e: Throwable) {
        model.sendError = Txt.t(R.string.err_estimate_failed, e.javaClass.simpleName)
    } finally {
        // Runs on every exit, including the early return and cancellation, so the busy flag is
        // always cleared.
        model.maxBusy = false
    }
}
