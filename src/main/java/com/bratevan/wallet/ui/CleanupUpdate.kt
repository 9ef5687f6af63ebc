/*
 * Hands update cleanup from the view model to its updater.
 */
package com.bratevan.wallet.ui

internal fun WalletViewModel.cleanupUpdate() { updater.cleanup() }
