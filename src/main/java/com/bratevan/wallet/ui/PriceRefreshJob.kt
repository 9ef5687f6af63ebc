/*
 * Wraps refreshPrices so the refresh can run it as a job.
 */
package com.bratevan.wallet.ui

internal suspend fun WalletViewModel.priceRefreshJob() {
    refreshPrices()
}
