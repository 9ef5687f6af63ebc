package com.bratevan.wallet.ui

import androidx.lifecycle.viewModelScope
import com.bratevan.wallet.wallet.Credential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens [home]'s recovery-phrase backup, unlocked with [cred]. The account is the one matching
 * the first address of [home]; if there is none, or reading the backup fails, the screen stays
 * as it is.
 */
fun WalletViewModel.viewMnemonic(home: Screen.Home, cred: Credential) {
    viewModelScope.launch {
        val account = home.addresses.firstOrNull()?.let { lm -> accounts.firstOrNull { it.index == lm.account } }
            ?: return@launch
        // Any failure reading the backup becomes null, so the current screen is left unchanged.
        val mnemonic = runCatching {
            // Backup is read off the main thread; setScreen runs back on the launch context.
            withContext(Dispatchers.IO) { Screen.ViewMnemonic(repo.viewMnemonicBackup(cred, account, home), home) }
        }.getOrNull() ?: return@launch
        setScreen(mnemonic)
    }
}
