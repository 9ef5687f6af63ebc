package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.Credential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-open the vault to show the backup phrase; if decrypting fails the screen stays as it is. */
suspend fun WalletViewModel.viewMnemonic(home: Screen.Home, cred: Credential) {
    // A wrong credential and any other failure alike give null; no error is shown.
    val mnemonic = runCatching { withContext(Dispatchers.IO) { vault.open(cred) } }.getOrNull() ?: return
    setScreen(Screen.ViewMnemonic(home, mnemonic.split(" ")))
}
