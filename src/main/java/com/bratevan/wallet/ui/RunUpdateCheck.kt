/*
 * Fetches update info off the main thread and compares it with the installed version code. An
 * equal or older version clears the update state and files, while a newer one is stored and
 * downloaded. Only manual checks report failure or up-to-date, and the dialog opens when the check
 * is manual or the update is forced.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.update.UpdateManifest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WalletViewModel.runUpdateCheck(manual: Boolean) {
    // Cancellation is rethrown so the coroutine still stops, and any other failure becomes null.
    val info = runCatching { withContext(Dispatchers.IO) { fetchUpdateInfo() } }
        .onFailure { if (it is CancellationException) throw it }.getOrNull()
    if (info == null) {
        if (manual) updatePhase = WalletViewModel.UpdatePhase.CheckFailed
        return
    }

    if (!UpdateManifest.isNewer(info, updater.currentVersionCode)) {
        update = null
        withContext(Dispatchers.IO) { cleanupUpdate() }
        if (manual) updatePhase = WalletViewModel.UpdatePhase.UpToDate
        return
    }

    update = info
    val ok = withContext(Dispatchers.IO) { downloadedUpdate(info) }
    updatePhase = if (ok != null) WalletViewModel.UpdatePhase.Ready else WalletViewModel.UpdatePhase.Idle
    if (manual || UpdateManifest.isForced(info, updater.currentVersionCode)) {
        updateDialog = true
    }
}
