package com.bratevan.wallet.ui

import android.os.SystemClock
import com.bratevan.wallet.wallet.ChainAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlin.jvm.internal.Ref

internal suspend fun WalletViewModel.refreshAll(
    scope: CoroutineScope,
    visible: Boolean,
    targets: List<ChainAddress>,
): WalletViewModel.RefreshOutcome {
    // The indicator is shown only for a visible refresh.
    if (visible) updating = true
    // Written from the per-chain coroutines below, which may run in parallel.
    val changed = Ref.BooleanRef()
    val throttled = Ref.BooleanRef()
    try {
        // One coroutine per chain; awaitAll waits for all of them.
        targets.map { address ->
            scope.async { refreshChain(address, changed, throttled, visible) }
        }.awaitAll()
    } finally {
        // The finally block clears the indicator even when the refresh is cancelled, so it cannot
        // stay on.
        if (visible) updating = false
        lastRefreshAt = SystemClock.elapsedRealtime()
    }
    // Only cancellation escapes refreshChain, so this is reached once every chain has committed
    // its state.
    return WalletViewModel.RefreshOutcome(changed.element, throttled.element)
}
