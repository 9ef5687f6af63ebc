package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.DuplicateWalletException
import com.bratevan.wallet.wallet.PrivateKeyInput
import com.bratevan.wallet.wallet.WalletSecrets
import com.bratevan.wallet.wallet.WalletService
import com.bratevan.wallet.wallet.WrongPasswordException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.CancellationException

// ---- wallet import ----
internal fun WalletViewModel.importWallet(privateKey: Boolean, input: String, password: String) {
    // The busy flag blocks a second import while one runs; the finally block clears it on every
    // exit path, cancellation included.
    if (importWalletBusy) return
    importWalletBusy = true; importWalletError = null
    val job = CoroutineScope(Dispatchers.Main).launch {
        try {
            // Let a running account discovery finish before the store is changed.
            discoveryJob?.join()
            val walletCount = withContext(Dispatchers.IO) { accountStore.walletCount() }
            // At most 50 wallets. A failed check throws IllegalStateException, which shows the
            // generic failure text.
            check(walletCount < 50)
            val imported: Pair<WalletSecrets, Int> = if (privateKey) {
                val key = PrivateKeyInput.normalize(input) ?: throw IllegalArgumentException("invalid private key")
                val addrs = withContext(Dispatchers.Default) { WalletService.keyAddresses(key) }
                // Reject a key whose addresses already belong to an imported account.
                val known = accountAddrs.values.flatten().map { it.address.lowercase(Locale.ROOT) }.toSet()
                if (addrs.any { it.address.lowercase(Locale.ROOT) in known }) throw DuplicateWalletException()
                withContext(Dispatchers.IO) { WalletService.importPrivateKey(accountStore, key, password) }
            } else {
                val phrase = WalletService.normalize(input)
                withContext(Dispatchers.Default) { WalletService.validateMnemonic(phrase) }
                withContext(Dispatchers.IO) { WalletService.importMnemonic(accountStore, phrase, password) }
            }
            val (secrets, walletId) = imported
            loadAccounts(secrets)
            val account = accounts.first { it.walletId == walletId }
            currentAccount = account.index
            accountStore.setCurrent(account.index)
            val addrs = accountAddrs.getValue(account.index)
            // Navigate only if the user is still on the import screen. The new account stays
            // current either way.
            if (screen is Screen.ImportWallet) {
                openWallet(addrs)
                screen = Screen.Home(addrs)
            }
            // Only a phrase can have more accounts to discover.
            if (!privateKey) discoverAccounts(walletId)
        } catch (e: DuplicateWalletException) {
            importWalletError = Txt.t(R.string.wallet_already_imported)
        } catch (e: WrongPasswordException) {
            importWalletError = Txt.t(R.string.pw_wrong)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            importWalletError = Txt.t(R.string.wallet_import_failed)
        } finally {
            importWalletBusy = false
            updatePolling()
        }
    }
    importWalletJob = job
}
