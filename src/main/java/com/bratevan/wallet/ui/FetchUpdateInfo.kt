/*
 * Returns the updater's update information, running on the caller's thread.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.update.UpdateInfo

internal fun WalletViewModel.fetchUpdateInfo(): UpdateInfo = updater.fetch()
