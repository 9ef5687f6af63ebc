package com.bratevan.wallet.ui

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.AccountStore
import com.bratevan.wallet.wallet.AppLock
import com.bratevan.wallet.wallet.ChainAddress
import com.bratevan.wallet.wallet.ChineseMnemonic
import com.bratevan.wallet.wallet.Credential
import com.bratevan.wallet.wallet.MnemonicVault
import com.bratevan.wallet.wallet.PasswordRules
import com.bratevan.wallet.wallet.WalletSecrets
import com.bratevan.wallet.wallet.WalletService
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WalletViewModel(app: Application) : AndroidViewModel(app) {
    private lateinit var vault: MnemonicVault
    private lateinit var lock: AppLock
    private lateinit var accountStore: AccountStore

    private var balanceJob: Job? = null
    private var discoveryJob: Job? = null
    private var sendJob: Job? = null
    private var lastRefreshAt: Long = 0L

    /** Addresses per account index. */
    private val accountAddrs = mutableStateMapOf<Int, List<ChainAddress>>()
    private val pool = HashMap<Pair<Int, Int>, List<ChainAddress>>()
    private val balances = mutableStateMapOf<String, BalanceState>()

    var discoveredAccounts: Int by mutableIntStateOf(0)

    var unlockError: String? by mutableStateOf(null)
        private set
    var biometricEnabled: Boolean by mutableStateOf(false)
        private set
    var bioEnrollPending: String? by mutableStateOf(null)
        private set
    /** Message about the biometric state, e.g. after its key was invalidated. */
    var bioMessage: String? by mutableStateOf(null)
        private set
    var sendBusy: Boolean by mutableStateOf(false)
        private set
    var sendError: String? by mutableStateOf(null)
        private set
    /** Status of the last submitted send. */
    var txStatus: TxStatus? by mutableStateOf(null)
        private set
    var history: List<ChainRecord>? by mutableStateOf(null)
        private set
    var historyErrors: List<String>? by mutableStateOf(null)
        private set
    var historyBusy: Boolean by mutableStateOf(false)
        private set
    private var historyJob: Job? = null

    /** Mnemonic language for new wallets: true = Chinese. */
    var zhMnemonic: Boolean by mutableStateOf(false)
        private set

    var importWalletBusy: Boolean by mutableStateOf(false)
        private set
    var importWalletError: String? by mutableStateOf(null)
        private set

    private var backgroundAt: Long = 0L
    private var inForeground = false
    /** Time of the last user interaction (elapsed realtime, ms). */
    var lastInteraction: Long = 0L

    /** A legacy vault is present and must be migrated with the password. */
    val needsUpgrade: Boolean get() = vault.isLegacy()

    // ---- Create flow: intro → generate → verify (3 random words) → set password ----

    fun startCreate() { screen = Screen.CreateIntro }

    /** Switch mnemonic language; Chinese is used only if its word list is available. */
    fun chooseMnemonicLanguage(chinese: Boolean) {
        // Falls back to the default language when the Chinese word list is unavailable.
        zhMnemonic = chinese && ChineseMnemonic.available
    }

    fun showNewMnemonic() {
        screen = Screen.ShowMnemonic(WalletService.generateMnemonic(zhMnemonic).split(" "))
    }

    /** Just shown a fresh mnemonic; pick 3 random positions to verify next. */
    fun proceedToVerify(words: List<String>) {
        // Positions are sorted so the words are asked in phrase order. With fewer than 3 words,
        // all positions are used.
        val positions = words.indices.shuffled().take(3).sorted()
        screen = Screen.VerifyMnemonic(words, positions)
    }

    /** Check the re-entered words; on success move on to set a password. */
    fun submitVerification(s: Screen.VerifyMnemonic, picked: List<String>): Boolean {
        // picked[i] must match the word at positions[i]. A wrong count fails without indexing.
        val ok = picked.size == s.positions.size &&
            s.positions.indices.all { i -> picked[i] == s.words[s.positions[i]] }
        if (ok) {
            // Words are re-joined with single spaces, matching the split in showNewMnemonic.
            screen = Screen.SetPassword(s.words.joinToString(" "), AfterPassword.CREATED)
        }
        return ok
    }

    // ---- Import flow: paste mnemonic → set password ----

    fun startImport() { screen = Screen.Import }

    /** True when a wallet already exists on this device. */
    val canReplaceWallet: Boolean get() = vault.exists()

    /** From Home: open the import screen if another wallet can still be added. */
    fun startImportWallet() {
        // Import starts only from Home, and the Home screen is kept so it can be returned to.
        val home = screen as? Screen.Home ?: return
        if (!canImportWallet) return
        importWalletError = null
        screen = Screen.ImportWallet(home)
        updatePolling()
    }

    fun cancelImportWallet(home: Screen.Home) {
        // The import screen cannot be left while an import is running.
        if (importWalletBusy) return
        importWalletError = null
        backHome(home)
    }

    /** Import a mnemonic, or a private key when [privateKey] is set, as an additional wallet. */
    fun importWallet(input: String, password: String, privateKey: Boolean = false) {
        if (screen !is Screen.ImportWallet || importWalletBusy) return
        val valid = if (privateKey) WalletService.isValidPrivateKey(input)
        else WalletService.isValidMnemonic(input)
        if (!valid) {
            importWalletError = Txt.t(if (privateKey) R.string.err_private_key_invalid else R.string.err_import_invalid)
            return
        }
        if (!canImportWallet) {
            importWalletError = Txt.t(R.string.account_limit, 50)
            return
        }
        importWalletBusy = true
        importWalletError = null
        viewModelScope.launch { runImportWallet(privateKey, input, password) }
    }

    /** Validate the pasted phrase, then move on to set a password. Returns an error or null. */
    fun submitImport(input: String): String? {
        if (!WalletService.isValidMnemonic(input)) return Txt.t(R.string.err_import_invalid)
        // The normalized phrase is carried forward, not the raw input.
        screen = Screen.SetPassword(WalletService.normalize(input), AfterPassword.HOME)
        return null
    }

    fun backToWelcome() { screen = Screen.Welcome }

    // ---- Password (shared by create & import) ----

    fun submitPassword(s: Screen.SetPassword, pw: String, confirm: String, bio: Boolean): String? {
        // On a rule failure the screen stays unchanged and the message is returned to the caller.
        val error = PasswordRules.problem(pw, confirm)
        if (error != null) return error
        screen = Screen.Loading
        viewModelScope.launch { runSubmitPassword(s, bio, pw) }
        return null
    }

    // ---- Open the wallet / unlock / lock ----

    /** Build the account list and address pool off the main thread and return the
     *  current account's addresses. */
    private suspend fun loadAccounts(walletSecrets: WalletSecrets): List<ChainAddress> {
        val kinds = walletSecrets.kinds
        val snapshot = withContext(Dispatchers.IO) { loadAccountList(kinds) }
        val (all, pool) = withContext(Dispatchers.Default) {
            buildAccountPool(kinds, snapshot, walletSecrets)
        }
        // Both maps are replaced on the calling thread only after both background loads finish, so
        // they are never seen half-built.
        this.pool.clear(); this.pool.putAll(pool)
        accountAddrs.clear(); accountAddrs.putAll(all)
        walletKinds = kinds
        accounts = snapshot
        currentAccount = accountStore.current
        // Throws if the stored current index has no entry in the loaded accounts.
        return all.getValue(currentAccount)
    }

    /** Render the unlocked wallet immediately; balances refresh in the background. */
    private fun openWallet(addresses: List<ChainAddress>) {
        balanceJob?.cancel()
        balances.clear()
        history = null
        homeTab = 0
        refreshBalances(addresses)
        checkUpdate(false)
    }

    fun enterWallet(addrs: List<ChainAddress>) { screen = Screen.Home(addrs) }

    fun unlock(pw: String) {
        val remaining = lock.cooldownLeft()
        if (remaining > 0) {
            // Milliseconds are rounded up to whole seconds, so 1 ms shows as 1 s and 1001 ms as 2
            // s. The message never shows 0 while a cooldown is still running.
            unlockError = Txt.t(R.string.unlock_cooldown, (remaining + 999) / 1000)
            return
        }
        if (lock.verify(pw)) {
            unlockWith(Credential.Password(pw))
            return
        }
        // The cooldown is read again because this failed attempt may have just started one.
        val r2 = lock.cooldownLeft()
        unlockError = if (r2 > 0) Txt.t(R.string.unlock_cooldown, (r2 + 999) / 1000)
        else Txt.t(R.string.unlock_wrong, lock.attemptsLeft())
    }

    /** Unlock with any [Credential] (password or biometric). */
    fun unlockWith(cred: Credential) {
        unlockError = null
        screen = Screen.Loading
        viewModelScope.launch { runUnlock(cred) }
    }

    /** Open the vault with [cred]; a legacy vault is first migrated using the password. */
    private fun openVault(cred: Credential): WalletSecrets {
        if (vault.isLegacy()) {
            // A legacy vault can only be migrated with a password credential. A biometric
            // credential fails this check.
            check(cred is Credential.Password && cred.value != null) { "legacy vault needs password" }
            val phrase = vault.loadLegacy() ?: throw IllegalStateException(Txt.t(R.string.err_no_wallet))
            vault.create(phrase, cred.value)
            // After migration the vault is re-created from the password alone, so biometric starts
            // off and must be enrolled again.
            lock.setBiometricEnabled(false)
            return WalletSecrets(phrase)
        }
        return vault.openWallets(cred)
    }

    fun checkPassword(pw: String): Boolean = lock.verify(pw)

    /** Cipher for the biometric unlock prompt, or `null` if biometric is off or its key is
     *  no longer usable; in the latter case biometric is disabled. */
    fun bioDecryptCipher(): Cipher? {
        if (!biometricEnabled) return null
        return try {
            vault.bioDecryptCipher()
        } catch (_: Exception) {
            disableBiometric()
            bioMessage = Txt.t(R.string.bio_invalidated)
            null
        }
    }

    /** Start biometric enrollment with the already entered [password]. */
    fun startBioEnroll(password: String) {
        bioMessage = null
        bioEnrollPending = password
    }

    /** Cipher for the biometric prompt during enroll, or `null` if the key can't be created. */
    fun bioEncryptCipher(): Cipher? = runCatching { vault.bioEncryptCipher() }.getOrNull()

    /** Finish enrollment with the [cipher] authorized by the biometric prompt. */
    fun finishBioEnroll(cipher: Cipher) {
        // Cleared before launching, so a second call cannot enroll the same password twice.
        val password = bioEnrollPending ?: return
        bioEnrollPending = null
        viewModelScope.launch { runBioEnroll(password, cipher) }
    }

    fun cancelBioEnroll() { bioEnrollPending = null }

    fun disableBiometric() {
        // Local and stored flags are cleared even if the vault call throws.
        runCatching { vault.disableBiometric() }
        lock.setBiometricEnabled(false)
        biometricEnabled = false
    }

    /** Lock immediately and drop to the unlock screen. */
    fun lockNow() {
        // Without a password or a vault there is nothing to unlock, so locking does nothing.
        if (!lock.hasPassword() || !vault.exists()) return
        // An in-flight send and account discovery are cancelled before the wallet is hidden.
        sendJob?.cancel()
        discoveryJob?.cancel()
        screen = Screen.Unlock
        updatePolling()
    }

    /** App went to background — record the time so [onForeground] can enforce the timeout. */
    fun onBackground() {
        backgroundAt = SystemClock.elapsedRealtime()
        inForeground = false
        updatePolling()
    }

    /** App came to foreground — lock if away longer than the timeout, else refresh balances. */
    fun onForeground() {
        inForeground = true
        val s = screen
        // Locks only after more than 60 s in background, only if a password exists, and not when
        // already on Unlock, Welcome or Loading.
        if (backgroundAt > 0 && SystemClock.elapsedRealtime() - backgroundAt > 60_000L &&
            s !is Screen.Unlock && s !is Screen.Welcome && s !is Screen.Loading && lock.hasPassword()
        ) {
            lockNow()
        } else if (s is Screen.Home && backgroundAt > 0 &&
            SystemClock.elapsedRealtime() - lastRefreshAt > 20_000L
        ) {
            refreshBalances(s.addresses)
        }
        // Reset so a repeated onForeground without a new onBackground neither locks nor refreshes.
        backgroundAt = 0L
        lastInteraction = SystemClock.elapsedRealtime()
        updatePolling()
    }

    fun switchAccount(index: Int) {
        // Unknown account indexes are ignored.
        val addresses = accountAddrs[index] ?: return
        accountError = null
        // Selecting the current account while on Home only clears the error.
        if (index == currentAccount && screen is Screen.Home) return
        currentAccount = index
        accountStore.current = index
        historyJob?.cancel()
        historyBusy = false
        historyErrors = emptyList()
        openWallet(addresses)
        screen = Screen.Home(addresses)
        updatePolling()
    }

    private companion object
}
