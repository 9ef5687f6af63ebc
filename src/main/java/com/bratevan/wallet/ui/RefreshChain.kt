package com.bratevan.wallet.ui

import android.os.SystemClock
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.RateLimitedException
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.ChainAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

// Fetch one chain and commit its state. A change against the last good
// balances sets `changed`; the checked timestamp always advances.
internal suspend fun WalletViewModel.refreshChain(
    address: ChainAddress,
    changed: Ref.BooleanRef,
    throttled: Ref.BooleanRef,
    visible: Boolean,
) {
    val id = address.chain.id
    val prev = balances[id]
    // The last good snapshot of the chain, kept so a failure can still show it.
    val last = when (prev) {
        is BalanceState.Loaded -> prev
        is BalanceState.Failed -> prev.last
        else -> null
    }
    // Loading is shown only when there is no snapshot; otherwise the old balances stay visible
    // during the fetch.
    if (last == null) balances[id] = BalanceState.Loading
    val state: BalanceState = try {
        val loaded = withContext(Dispatchers.IO) { address.chain.fetchBalances(client, address.address) }
        // Only ever set, never cleared, so one differing chain marks the whole refresh; a first
        // load always counts as changed.
        if (last?.balances != loaded) changed.element = true
        BalanceState.Loaded(loaded, System.currentTimeMillis())
    } catch (e: RateLimitedException) {
        // Rate limiting is reported through the flag, not as a query failure.
        throttled.element = true
        BalanceState.Failed(e.message ?: "", last)
    } catch (e: ChainException) {
        BalanceState.Failed(e.message ?: Txt.t(R.string.err_query_failed), last)
    } catch (e: CancellationException) {
        // Cancellation is propagated, not reported.
        throw e
    } catch (e: Throwable) {
        // Anything else becomes a per-row message.
        BalanceState.Failed(Txt.t(R.string.err_query_failed_x, e.javaClass.simpleName), last)
    }
    // When not visible, a failure keeps the last good snapshot if there is one.
    balances[id] = if (state is BalanceState.Failed && !visible && last != null) last else state
    // This is skipped when the fetch is cancelled, since that exception is rethrown before
    // reaching here.
    lastChecked[id] = SystemClock.elapsedRealtime()
}
