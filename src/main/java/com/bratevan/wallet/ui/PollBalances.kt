package com.bratevan.wallet.ui

import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import com.bratevan.wallet.wallet.ChainAddress
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background balance refresh while the wallet shows Home: sleeps the current interval
 * (starting at 30 s) with up to 20% jitter both ways, then refreshes the chains that are due.
 * Ends when the screen leaves Home or the user has been idle for more than 3 minutes.
 */
suspend fun WalletViewModel.pollBalances(scope: CoroutineScope) {
    var interval = WalletViewModel.POLL_MIN // adaptive: base while something's happening, backs off when idle
    while (scope.isActive) {
        val jitter = interval / 5 // ±20% of the CURRENT interval
        // nextLong's upper bound is exclusive, so +1 makes ±jitter inclusive; at 30 s the sleep is
        // 24–36 s.
        delay(interval + Random.nextLong(-jitter, jitter + 1)) // then poll
        val now = SystemClock.elapsedRealtime()
        // Stop the background heartbeat once the user clearly isn't watching.
        if (now - lastInteraction > WalletViewModel.IDLE_STOP) {
            return
        }
        val home = screen as? Screen.Home ?: return // nothing to poll → end the loop
        if (balanceJob?.isActive == true) continue // a refresh is already running → keep the current rate
        // Hot chains always; the others only once their last check is at least 2 minutes old.
        // Chains not polled now keep their previous balance.
        val candidates = home.addresses.filter { ca: ChainAddress ->
            isHot(ca) ||
                now - (lastChecked[ca.chain.id] ?: 0L) >= WalletViewModel.COLD_INTERVAL
        }
        // Nothing is due yet, so drop back to the base rate and check again soon.
        if (candidates.isEmpty()) { interval = WalletViewModel.POLL_MIN; continue }
        // runRefresh reports whether it was throttled or anything changed → adapt the NEXT sleep.
        var outcome = WalletViewModel.RefreshOutcome(false, false)
        // outcome is written inside the job and read only after join below.
        val job = viewModelScope.launch { outcome = runRefresh(candidates, false) }
        balanceJob = job
        job.join()
        // Quiet rounds double the sleep: 30 s → 60 s → 120 s, then capped; throttling jumps
        // straight to 120 s.
        interval = when {
            outcome.throttled -> WalletViewModel.POLL_MAX
            outcome.changed -> WalletViewModel.POLL_MIN
            else -> (interval * 2).coerceAtMost(WalletViewModel.POLL_MAX)
        }
    }
}
