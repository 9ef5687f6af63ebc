/*
 * Starts the price refresh and one balance refresh per target in the given scope. It waits for all
 * of them, then reports two flags shared by the calls.
 */
package com.bratevan.wallet.ui

import android.os.SystemClock
import com.bratevan.wallet.wallet.ChainAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlin.jvm.internal.Ref

/** Refreshes prices and the balances of every target address in parallel. */
internal suspend fun WalletViewModel.runRefresh(
    spinIndicator: Boolean,
    targets: List<ChainAddress>,
    scope: CoroutineScope,
): WalletViewModel.RefreshOutcome {
    if (spinIndicator) updating = true
    val changed = Ref.BooleanRef()
    val throttled = Ref.BooleanRef()
    // Started before the balance jobs so prices load alongside them.
    val pricesJob = scope.async { priceRefreshJob() }
    try {
        targets.map { ca ->
            scope.async { refreshChain(ca, changed, throttled, spinIndicator) }
        }.awaitAll()
        pricesJob.await()
    } finally {
        if (spinIndicator) updating = false
        // Set even when a job throws, so it marks the last attempt.
        lastRefreshAt = SystemClock.elapsedRealtime()
    }
    return WalletViewModel.RefreshOutcome(changed.element, throttled.element)
}
