package com.bratevan.wallet.ui

// Keeps the phrase encrypted under the password and sets the password as the
// unlock credential. With a phrase on the screen, the sent log and account
// store are cleared first.

// Called on Dispatchers.IO.
internal fun WalletViewModel.storeCredentials(s: Screen.SetPassword, mnemonic: String, pw: String) {
    // A null phrase means the legacy seed is being re-saved, so its sent log and accounts are
    // kept.
    if (s.mnemonic != null) {
        sentStore.clear()
        accountStore.clear()
    }
    vault.create(mnemonic, pw)
    lock.setPassword(pw)
    // Biometrics start off.
    lock.biometricEnabled = false
}
