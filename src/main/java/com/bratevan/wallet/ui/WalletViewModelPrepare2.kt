package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.Balances
import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.Codec
import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.TronAdapter
import com.bratevan.wallet.chain.TronSponsor
import com.bratevan.wallet.chain.TxCodec
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.ChainAddress
import com.bratevan.wallet.wallet.SentLog
import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class WalletViewModelPrepare2(
    private val chain: ChainAdapter,
    private val model: WalletViewModel,
    private val kind: TxKind,
    private val from: ChainAddress,
    private val loaded: Balances?,
    private val amount: BigInteger,
    private val to: String,
    private val send: Screen.Send,
    private val info: com.bratevan.wallet.ui.RecipientInfo,
) {
    suspend fun run() {
        try {
            // A recent broadcast in an unknown state blocks a new send.
            val prev = withContext(Dispatchers.IO) { model.recentPending(chain, from.address) }
            if (prev != null) {
                val m = SentLog.minutesLeft(
                    prev, chain.id == TronAdapter.id, System.currentTimeMillis(),
                )
                model.setSendError(
                    if (m != null) Txt.t(com.bratevan.wallet.R.string.send_prev_unknown_tron, m)
                    else Txt.t(com.bratevan.wallet.R.string.send_prev_unknown),
                )
                return
            }

            var sp = model.sponsorFor(chain, kind, from.address)
            var pt: PreparedTx? = null
            var buildErr: ChainException? = null
            try {
                pt = withContext(Dispatchers.IO) { buildTx(chain, model, from, to, kind, amount) }
            } catch (e: ChainException) {
                // Without a sponsor the build error is the outcome; with one, the
                // sponsored paths below may still work, so keep the error for later.
                if (sp == null) throw e
                // Reported only if no payment option turns up.
                buildErr = e
            }
            var q: FeeQuote? = null
            if (sp != null) {
                // The var is copied to a val because a captured var cannot be smart-cast inside
                // the lambda.
                val spec = sp
                q = withContext(Dispatchers.IO) { model.quote(chain, spec, from, to, amount) }
            }
            var r: TronSponsor.RentOffer? = null
            if (sp != null) {
                // An unknown balance counts as zero here and blocks rent. Elsewhere an unknown
                // balance counts as covering the cost.
                val bal = loaded?.native?.signum() ?: 0
                if (chain.id != TronAdapter.id) {
                    sp = null // rent is offered only on TRON
                } else if (bal <= 0 || TronSponsor.isOwner(sp, from.address)) {
                    sp = null // no rent for the sponsor's owner or an empty native balance
                }
                if (sp != null) {
                    val spec = sp
                    r = withContext(Dispatchers.IO) { model.rent(spec, from, to, amount) }
                }
            }

            // USDT can pay only when the balance covers amount + fee.
            val usdtOk = q != null && (loaded?.usdt == null || loaded.usdt >= amount.add(q.total))
            // Only a null native balance skips the check. Otherwise native must be at least
            // trxNeeded.
            val rentOk = r != null && (loaded?.native == null || loaded.native >= r.trxNeeded)
            val feeNeeded =
                pt?.let {
                    // This is null when no tx was built. The !! below is reached only after pt !=
                    // null.
                    TxCodec.feeNeeded(
                        it.kind, it.amount, it.feeExpected, it.feeMax,
                        chain.id == TronAdapter.id,
                    )
                }
            // Native can pay when the needed fee fits the native balance (or the balance is unknown).
            val nativeOk =
                pt != null && !pt.feeCapTooLow && (loaded?.native == null || feeNeeded!! <= loaded.native)
            // A fee cap below baseline gets its own message; otherwise report the shortfall.
            if (kind == TxKind.NATIVE && pt != null && !nativeOk) {
                if (pt.feeCapTooLow) {
                    model.setSendError(Txt.t(com.bratevan.wallet.R.string.send_fee_cap))
                } else {
                    // Non-null here because nativeOk is false while pt is set and feeCapTooLow is
                    // false. That only happens when native is known and feeNeeded exceeds it.
                    val nativeBal = loaded?.native!!
                    model.setFeeShort(FeeShort(chain.id, feeNeeded!!, nativeBal))
                    model.setSendError(
                        Txt.t(
                            com.bratevan.wallet.R.string.send_fee_short,
                            chain.nativeSymbol,
                            Codec.formatUnits(feeNeeded, chain.nativeDecimals),
                            Codec.formatUnits(nativeBal, chain.nativeDecimals),
                        ),
                    )
                }
                // Only native sends stop here. Token sends continue, so sponsored options can
                // still be offered.
                return
            }

            if (pt == null && q == null && r == null) {
                // No way to pay: surface the build error, if any.
                model.setSendError(buildErr?.message)
                return
            }

            // Without a built tx, confirm a placeholder with zero fees.
            val prepared = pt
                ?: PreparedTx(chain, kind, from.address, to.trim(), amount, BigInteger.ZERO, BigInteger.ZERO)
            // Whether this exact transfer was already signed.
            val dup = withContext(Dispatchers.IO) { model.recentDup(prepared, from) }
            // Clears a notice left over from an earlier attempt.
            model.setFeeNotice(null)
            // Pick the cheapest fee (in USD) among the options the balance covers.
            val costs = listOfNotNull(
                r?.takeIf { rentOk }?.let { "rent" to (model.nativeUsdt(chain, it.trxNeeded) ?: BigDecimal.ZERO) },
                q?.takeIf { usdtOk }?.let { "usdt" to BigDecimal(it.total, chain.usdtDecimals) },
                pt?.takeIf { nativeOk }?.let { "native" to (model.nativeUsdt(chain, it.feeExpected) ?: BigDecimal.valueOf(Long.MAX_VALUE)) },
            )
            // minByOrNull returns the first of equal minimums, so ties go to rent, then usdt, then
            // native. An empty list gives null, which leaves canUsdt and canRent false. A rent
            // price of null counts as zero and usually wins. A native price of null counts as
            // Long.MAX_VALUE, so native is picked only when it is the sole option. Example: rent
            // 0.50, usdt 1.20, native 0.80 picks "rent".
            val cheapest = costs.minByOrNull { it.second }?.first
            model.setScreen(
                Screen.Confirm(
                    spend = send.home,
                    preparedTx = prepared,
                    alreadySigned = dup,
                    recipient = info,
                    quote = q,
                    canUsdt = cheapest == "usdt",
                    canNative = nativeOk,
                    rentOffer = r,
                    canRent = cheapest == "rent",
                    usdtOk = usdtOk, rentOk = rentOk,
                    gasVerified = pt != null && !pt.feeCapTooLow, // a real gas estimate exists
                    nativeFee = feeNeeded,
                    // Named only when more than one option is affordable.
                    autoSelect = if (costs.size > 1) cheapest else null,
                ),
            )
        } catch (e: ChainException) {
            model.setSendError(e.message)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not shown as a send error. It must stay ahead
            // of the Throwable catch, which would otherwise swallow it.
            throw e
        } catch (e: Throwable) {
            // Surface an unexpected failure instead of leaving the spinner hanging.
            model.setSendError(com.bratevan.wallet.i18n.Txt.t(com.bratevan.wallet.R.string.err_estimate_failed, e.javaClass.simpleName))
        } finally {
            // Runs on every path, including the early returns and cancellation, so the busy flag
            // always clears.
            model.setSendBusy(false)
        }
    }
}
