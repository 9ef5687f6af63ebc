package com.bratevan.wallet.ui

import com.bratevan.wallet.update.UpdateException
import com.bratevan.wallet.update.UpdateInfo
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Nothing is caught here, so a failure reaches the caller.
 */
internal fun WalletViewModel.downloadedUpdate(info: UpdateInfo): File? = updater.downloaded(info)

/**
 * Download the update described by [info], reporting progress through
 * [WalletViewModel.updatePhase].
 *
 * An [UpdateException] keeps its reason; any other error is reported as
 * [UpdateException.Reason.STORAGE].
 */
internal suspend fun WalletViewModel.downloadUpdate(info: UpdateInfo) {
    updatePhase = try {
        withContext(Dispatchers.IO) {
            // Throttle to whole-percent steps; the final report always fires.
            var reported = 0L
            updater.download(info) { downloaded, total ->
                if (downloaded - reported >= total / 100 || downloaded == total) {
                    reported = downloaded
                    updatePhase = WalletViewModel.UpdatePhase.Downloading(downloaded, total)
                }
            }
        }
        WalletViewModel.UpdatePhase.Ready
    } catch (e: UpdateException) {
        WalletViewModel.UpdatePhase.Failed(e.reason)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        WalletViewModel.UpdatePhase.Failed(UpdateException.Reason.STORAGE)
    }
}
