package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.WalletSecrets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Slow work runs on Dispatchers.IO.
internal suspend fun WalletViewModel.runSubmitPassword(s: Screen.SetPassword, bio: Boolean, pw: String) {
    val next = try {
        // With no phrase on screen, the legacy seed is used; if neither exists, err_no_wallet ends
        // up on the error screen.
        val mnemonic = s.mnemonic
            ?: withContext(Dispatchers.IO) { loadLegacyMnemonic() }
            ?: error(Txt.t(R.string.err_no_wallet))
        withContext(Dispatchers.IO) { storeCredentials(s, mnemonic, pw) }
        // If asked, biometric enrollment is left pending with the password.
        biometricEnabled = false
        if (bio) bioEnrollPending = pw
        val accounts = loadAccounts(WalletSecrets(mnemonic))
        openWallet(accounts)
        // A restored phrase may hold funds in later accounts: discovery adds them.
        if (s.mnemonic != null && s.next == AfterPassword.HOME) discoverAccounts(this.accounts.first().walletId)
        if (s.next == AfterPassword.CREATED)
            Screen.Created(accounts) else Screen.Home(accounts)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Any failure while loading, storing or opening becomes this screen, and the screen is
        // assigned only once.
        Screen.Error(Txt.t(R.string.err_save, e.message))
    }
    screen = next
}
