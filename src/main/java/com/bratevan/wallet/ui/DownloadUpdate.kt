package com.bratevan.wallet.ui

import com.bratevan.wallet.update.UpdateInfo
import java.io.File

/**
 * Nothing is caught here, so a failure reaches the caller.
 */
internal fun WalletViewModel.downloadUpdate(info: UpdateInfo): File = updater.downloaded(info)
