/*
 * Picks the first screen from whether a vault exists and a password is set, and falls back to an
 * error screen.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WalletViewModel.loadScreen() {
    screen = try {
        val vaultExists = withContext(Dispatchers.IO) { vaultExists() }
        when {
            !vaultExists -> Screen.Welcome
            !lock.hasPassword() -> Screen.SetPassword(null, AfterPassword.HOME)
            else -> Screen.Unlock
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it stops the coroutine instead of showing an error
        // screen.
        throw e
    } catch (t: Throwable) {
        Screen.Error(Txt.t(R.string.err_read_wallet, t.message))
    }
}
