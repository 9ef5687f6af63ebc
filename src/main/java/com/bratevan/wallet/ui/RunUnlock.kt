package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.Credential
import com.bratevan.wallet.wallet.WrongPasswordException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Unlock: decrypt mnemonic and move to Home. A wrong credential stays on the Unlock
 * screen with an error; any other failure shows an error screen, not "wrong password".
 */
suspend fun WalletViewModel.runUnlock(cred: Credential) {
    // Each branch yields the next screen, so the screen is set once per call whatever happens.
    screen =
        try {
            val mnemonic = withContext(Dispatchers.IO) { openVault(cred) }
            // Only the first unlock (no accounts known yet) opens the wallet; later
            // unlocks just refresh the balances of the re-loaded accounts.
            val firstUnlock = accountAddrs.isEmpty()
            val accounts = loadAccounts(mnemonic)
            if (firstUnlock) openWallet(accounts) else refreshBalances(accounts)
            Screen.Home(accounts)
        } catch (e: WrongPasswordException) {
            unlockError = Txt.t(R.string.pw_wrong); Screen.Unlock
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Screen.Error(Txt.t(R.string.err_read_wallet, e.message))
        }
}
