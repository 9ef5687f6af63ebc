/*
 * Adds an account off the main thread, then reloads the account list and switches to the new
 * account; on failure it shows a limit, missing-address or save error instead.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WalletViewModel.runAddAccount() {
    try {
        val acct = withContext(Dispatchers.IO) { addStoredAccount() }
        if (acct == null) {
            // A null result from the store is shown as the account limit.
            setAccountError(Txt.t(R.string.account_limit, 20))
            return
        }
        // Stop when the new account has no address yet.
        if (accountAddrs[acct.index] == null) {
            setAccountError(Txt.t(R.string.err_read_wallet, "relock"))
            return
        }
        val accounts = withContext(Dispatchers.IO) { loadAccounts() }
        setAccounts(accounts)
        switchAccount(acct.index)
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as a save error.
        throw e
    } catch (t: Throwable) {
        setAccountError(Txt.t(R.string.err_save, t.message))
    }
}
