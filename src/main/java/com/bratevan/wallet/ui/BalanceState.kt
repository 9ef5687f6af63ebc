package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.Balances

/** State of a balance fetch. */
sealed interface BalanceState {
    /**
     * Loading holds no data; an earlier load is kept only through Failed.last.
     */
    data object Loading : BalanceState
    data class Loaded(val balances: Balances, val atMillis: Long) : BalanceState
    /** @param last the most recent successful load, if any. */
    data class Failed(val message: String, val last: Loaded?) : BalanceState
}
