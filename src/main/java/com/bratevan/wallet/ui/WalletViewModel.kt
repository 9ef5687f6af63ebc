package com.bratevan.wallet.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.AddressSafety
import com.bratevan.wallet.chain.Balances
import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.Chains
import com.bratevan.wallet.chain.Codec
import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.NetworkUncertainException
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.PriceCodec
import com.bratevan.wallet.chain.Prices
import com.bratevan.wallet.chain.SignedTx
import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.chain.SponsoredTransfer
import com.bratevan.wallet.chain.TronAdapter
import com.bratevan.wallet.chain.TronSponsor
import com.bratevan.wallet.chain.TxCodec
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.chain.USE_TESTNET
import com.bratevan.wallet.i18n.Lang
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.net.ProxyClient
import com.bratevan.wallet.ui.theme.ThemeMode
import com.bratevan.wallet.update.UpdateException
import com.bratevan.wallet.update.UpdateInfo
import com.bratevan.wallet.update.UpdateManifest
import com.bratevan.wallet.update.Updater
import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.AccountList
import com.bratevan.wallet.wallet.AccountStore
import com.bratevan.wallet.wallet.AppLock
import com.bratevan.wallet.wallet.ChainAddress
import com.bratevan.wallet.wallet.ChineseMnemonic
import com.bratevan.wallet.wallet.Credential
import com.bratevan.wallet.wallet.DuplicateWalletException
import com.bratevan.wallet.wallet.MnemonicVault
import com.bratevan.wallet.wallet.PasswordRules
import com.bratevan.wallet.wallet.PrivateKeyInput
import com.bratevan.wallet.wallet.SentLog
import com.bratevan.wallet.wallet.SentTxStore
import com.bratevan.wallet.wallet.WalletKind
import com.bratevan.wallet.wallet.WalletSecrets
import com.bratevan.wallet.wallet.WalletService
import com.bratevan.wallet.wallet.WrongPasswordException
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WalletViewModel(app: Application) : AndroidViewModel(app) {

    internal val vault = MnemonicVault(app)
    internal val lock = AppLock(app)
    internal val sentStore = SentTxStore(app)
    internal val accountStore = AccountStore(app)
    private val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * installId() reads settings, so settings must stay declared above this client or it would
     * still be null during construction.
     */
    internal val client = ProxyClient(
        userAgent = "BRATEVAN-Android/${appVersion(app)}",
        installId = installId(),
    )
    var screen by mutableStateOf<Screen>(Screen.Loading)
        internal set

    private var backgroundAt = 0L
    var themeMode by mutableStateOf(
        runCatching { ThemeMode.valueOf(settings.getString("theme", "SYSTEM")!!) }
            .getOrDefault(ThemeMode.SYSTEM)
    )
        private set
    var language by mutableStateOf(Lang.saved(app))
        private set
    var accounts by mutableStateOf(accountStore.list())
        internal set

    var currentAccount by mutableIntStateOf(accountStore.current)
        internal set
    var walletKinds by mutableStateOf<Map<Int, WalletKind>>(mapOf(0 to WalletKind.MNEMONIC))
        internal set
    /** account index → its derived addresses */
    internal val accountAddrs = androidx.compose.runtime.mutableStateMapOf<Int, List<ChainAddress>>()
    /** Derived addresses kept outside snapshot state. */
    internal val pool = HashMap<Pair<Int, Int>, List<ChainAddress>>()
    /** Message for the last failed account operation, null when none. */
    var accountError by mutableStateOf<String?>(null)
        private set

    var homeTab by mutableIntStateOf(0)

    var historyFilter by mutableStateOf("*")



    var hideBalance by mutableStateOf(settings.getBoolean("hideBalance", false))
        private set



    val balances = androidx.compose.runtime.mutableStateMapOf<String, BalanceState>()

    var updating by mutableStateOf(false)
        internal set
    /** true while a pull-to-refresh runs */
    var pulling by mutableStateOf(false)
        private set

    var prices by mutableStateOf<Prices?>(null)
        private set

    /** whether native coins get a USDT value; off on testnet */
    private var valueNativeCoins = !USE_TESTNET

    /** accounts found by the last discovery */
    var discoveredAccounts by mutableIntStateOf(0)


    /** message shown in the unlock dialog, null when none */
    var unlockError by mutableStateOf<String?>(null)

    /** biometric unlock is on and a biometric key exists */
    var biometricEnabled by mutableStateOf(lock.biometricEnabled && vault.hasBiometric())

    var bioEnrollPending by mutableStateOf<String?>(null)
    var bioMessage by mutableStateOf<String?>(null)
        internal set
    var sendBusy by mutableStateOf(false)
        internal set
    var sendError by mutableStateOf<String?>(null)
        internal set
    /** status of the last broadcast transaction */
    var txStatus by mutableStateOf<TxStatus>(TxStatus.Pending)
        internal set
    var history: List<ChainRecord>? by mutableStateOf(null)
        internal set

    var historyErrors by mutableStateOf<List<String>>(emptyList())
        internal set
    var historyBusy by mutableStateOf(false)
        internal set

    /** Mnemonic language for new wallets: true = Chinese. */
    var zhMnemonic by mutableStateOf(false)

    var importWalletBusy by mutableStateOf(false)
        private set
    var importWalletError by mutableStateOf<String?>(null)
        private set
    /** last check time per key, in SystemClock.elapsedRealtime */
    internal val lastChecked = HashMap<String, Long>()

    /** true while the app is in the foreground */
    private var inForeground = true
    /** true while a wallet surface is visible */
    private var walletVisible = false
    /** expectation deadlines, in SystemClock.elapsedRealtime */
    private val expectingUntil = HashMap<String, Long>()
    private var pollJob: Job? = null
    internal var balanceJob: Job? = null
    internal var discoveryJob: Job? = null
    private var historyJob: Job? = null
    private var otherJob: Job? = null
    private var sendJob: Job? = null
    private var updateJob: Job? = null
    internal var lastRefreshAt = 0L
    private var lastUpdateCheck = 0L
    private var pricesFetchedAt = 0L
    /** elapsedRealtime of the last user interaction */
    internal var lastInteraction = android.os.SystemClock.elapsedRealtime()
    var feeShort by mutableStateOf<FeeShort?>(null)
        internal set

    /** chain → native balance */
    internal val otherNative = androidx.compose.runtime.mutableStateMapOf<Int, java.math.BigInteger?>()
    var otherNativeDone by mutableStateOf(false)
        internal set
    var maxBusy by mutableStateOf(false)
        internal set
    var submitted by mutableStateOf<PreparedTx?>(null)
        internal set
    var quoteBusy by mutableStateOf(false)
        internal set
    var feeNotice by mutableStateOf<String?>(null)
        internal set

    private val aaPrefs by lazy { getApplication<Application>().getSharedPreferences("aa", Context.MODE_PRIVATE) }

    /** The installed app version. */
    val versionName = appVersion(app)
    internal val updater = Updater(app)
    var update by mutableStateOf<com.bratevan.wallet.update.UpdateInfo?>(null)
        internal set
    var updatePhase by mutableStateOf<UpdatePhase>(UpdatePhase.Idle)
        internal set
    var updateDialog by mutableStateOf(false)

    /** A legacy vault is present and must be migrated with the password. */
    val needsUpgrade: Boolean get() = vault.isLegacy()

    init {
        viewModelScope.launch { loadScreen() }
    }

    fun setTheme(m: ThemeMode) {
        themeMode = m
        settings.edit().putString("theme", m.name).apply()
    }

    fun chooseLanguage(tag: String) {
        Lang.save(getApplication<Application>(), tag)
        // Txt is reinitialised after the tag is saved and before language changes. Recomposition
        // triggered by language therefore runs after the reinit.
        Txt.init(getApplication<Application>())
        language = tag
    }

    fun addressesOf(index: Int): List<ChainAddress>? = accountAddrs[index]

    fun accountName(a: Account): String =
        a.name?.takeIf { it.isNotBlank() } ?: Txt.t(R.string.account_default, a.derivationIndex + 1)

    fun walletName(walletId: Int): String =
        Txt.t(R.string.wallet_default, walletKinds.keys.sorted().indexOf(walletId).coerceAtLeast(0) + 1)

    fun accountLabel(a: Account): String =
        if (walletKinds.size > 1) "${walletName(a.walletId)} · ${accountName(a)}" else accountName(a)

    /** wallet id → its accounts, leaving out wallets without accounts */
    fun walletGroups(): List<Pair<Int, List<Account>>> =
        walletKinds.keys.sorted()
            .map { id -> id to accounts.filter { it.walletId == id }.sortedBy { it.derivationIndex } }
            .filter { it.second.isNotEmpty() }

    fun canAddAccount(walletId: Int): Boolean =
        walletKinds[walletId] == WalletKind.MNEMONIC && AccountList.canAdd(accounts, walletId)

    val canImportWallet: Boolean
        get() = walletKinds.size < WalletSecrets.MAX_WALLETS && accounts.size < AccountList.MAX

    val current: Account
        get() = accounts.firstOrNull { it.index == currentAccount } ?: accounts.first()

    fun toggleHideBalance() {
        hideBalance = !hideBalance
        settings.edit().putBoolean("hideBalance", hideBalance).apply()
    }

    /** Fetches prices at most once a minute unless forced; a failed fetch keeps the old ones. */
    internal suspend fun refreshPrices(force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        // Unforced calls fetch only when no prices are loaded yet or at least 60_000 ms have
        // passed. For example, a fetch at 10_000 followed by a call at 50_000 gives 40_000 <
        // 60_000, so the call returns.
        if (!force && prices != null && now - pricesFetchedAt < 60_000L) return
        // The timestamp is taken before the request, so a failed or unparseable fetch still counts
        // as an attempt. Unforced calls then wait out the full minute before trying again.
        pricesFetchedAt = now
        val p = runCatching { withContext(Dispatchers.IO) { client.prices() } }
            .getOrNull()
            ?.let { PriceCodec.parse(it) }
        // A null result, from a thrown error or a failed parse, leaves the previous prices in
        // place.
        if (p != null) prices = p
    }

    fun usdtValue(chain: ChainAdapter, kind: TxKind, raw: BigInteger): BigDecimal? =
        if (kind == TxKind.USDT) {
            // USDT amounts are scaled directly and never need prices. For example, raw 1_500_000
            // with 6 decimals gives 1.500000.
            BigDecimal(raw, chain.usdtDecimals)
        } else if (valueNativeCoins) {
            // This is null when prices are not loaded yet or have no entry for this symbol.
            prices?.of(chain.nativeSymbol)?.let { PriceCodec.value(raw, chain.nativeDecimals, it) }
        } else {
            null
        }

    fun nativeUsdt(chain: ChainAdapter, raw: BigInteger): BigDecimal? = usdtValue(chain, TxKind.NATIVE, raw)

    internal fun setPreviewState(prices: Prices?, status: TxStatus = TxStatus.Pending) {
        this.prices = prices
        // Native coins get a value here even on testnet, where they are normally left unvalued.
        valueNativeCoins = true
        txStatus = status
    }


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
            importWalletError = Txt.t(R.string.account_limit, AccountList.MAX)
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
    internal suspend fun loadAccounts(walletSecrets: WalletSecrets): List<ChainAddress> {
        val kinds = walletSecrets.kinds
        val snapshot = withContext(Dispatchers.IO) { reconcileWallets(this@WalletViewModel, kinds) }
        val (all, pool) = withContext(Dispatchers.Default) {
            loadAccountAddresses(kinds, snapshot, walletSecrets)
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
    internal fun openWallet(addresses: List<ChainAddress>) {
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
    internal fun openVault(cred: Credential): WalletSecrets {
        if (vault.isLegacy()) {
            // A legacy vault can only be migrated with a password credential. A biometric
            // credential fails this check.
            check(cred is Credential.Password && cred.value != null) { "legacy vault needs password" }
            val phrase = vault.loadLegacy() ?: throw IllegalStateException(Txt.t(R.string.err_no_wallet))
            vault.create(phrase, cred.value)
            // After migration the vault is re-created from the password alone, so biometric starts
            // off and must be enrolled again.
            lock.biometricEnabled = false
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
        lock.biometricEnabled = false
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


    // ===== Tilit =====

    fun addAccount(walletId: Int) {
        accountError = null
        if (!canAddAccount(walletId)) {
            // Only mnemonic wallets show the limit of 50. Other kinds return silently.
            if (walletKinds[walletId] == WalletKind.MNEMONIC) accountError = Txt.t(R.string.account_limit, AccountList.MAX)
            return
        }
        val next = AccountList.addNext(accounts, walletId)?.second ?: return
        // Uuden tilin osoitteet on johdettu valmiiksi pooliin.
        val addrs = pool[walletId to next.derivationIndex]
        if (addrs == null) {
            accountError = Txt.t(R.string.wallet_import_failed)
            return
        }
        val added = runCatching { accountStore.add(walletId) }.getOrNull()
        // The stored account must have the derivation index whose pooled addresses were picked;
        // otherwise those addresses belong to another index, and the limit error is shown.
        if (added != null && added.derivationIndex == next.derivationIndex) {
            // The pooled addresses are relabelled with the new account index.
            accountAddrs[added.index] = addrs.map { it.copy(account = added.index) }
            accounts = accountStore.list()
            switchAccount(added.index)
            return
        }
        accounts = accountStore.list()
        accountError = Txt.t(R.string.account_limit, AccountList.MAX)
    }

    internal fun discoverAccounts(walletId: Int) {
        val previous = discoveryJob
        discoveryJob = viewModelScope.launch {
            // The new job waits until the previous discovery has finished cancelling, so two never
            // overlap.
            previous?.cancelAndJoin()
            runAccountDiscovery(null, this@WalletViewModel, walletId)
        }
    }

    fun updateAccount(a: Account) {
        // Trimmed and cut to 20 characters. A blank name is stored as null.
        val name = a.name?.trim()?.take(AccountStore.NAME_MAX)?.takeIf { it.isNotEmpty() }
        accountStore.update(a.copy(name = name))
        accounts = accountStore.list()
    }

    // ===== Saldot =====

    fun refreshBalances(addresses: List<ChainAddress>, manual: Boolean = false) {
        // A manual refresh within 3 s of the last visible one is dropped, unless a refresh is
        // still running, which is then cancelled and restarted.
        if (manual && SystemClock.elapsedRealtime() - lastRefreshAt < MANUAL_DEBOUNCE && balanceJob?.isActive != true) return
        balanceJob?.cancel()
        balanceJob = viewModelScope.launch { runRefresh(addresses, true) }
    }

    fun pullRefresh(addresses: List<ChainAddress>) {
        pulling = true
        // The same 3 s throttle applies. The flag is cleared from a launched coroutine, not
        // inline, so it is set and cleared in separate steps.
        if (SystemClock.elapsedRealtime() - lastRefreshAt < MANUAL_DEBOUNCE && balanceJob?.isActive != true) {
            viewModelScope.launch { pulling = false }
            return
        }
        balanceJob?.cancel()
        balanceJob = viewModelScope.launch {
            try {
                runRefresh(addresses, true)
            } finally {
                pulling = false
            }
        }
    }

    fun setWalletVisible(v: Boolean) {
        walletVisible = v
        updatePolling()
    }

    fun onUserInteraction() {
        val now = SystemClock.elapsedRealtime()
        // Yli 3 min tauko on pysäyttänyt pollauksen; käynnistetään se uudelleen.
        val wasIdle = now - lastInteraction > IDLE_STOP
        lastInteraction = now
        if (wasIdle) updatePolling()
    }

    fun expectIncoming(chainId: String) {
        // 600000 ms keeps the chain hot for 10 minutes.
        expectingUntil[chainId] = SystemClock.elapsedRealtime() + EXPECT_WINDOW
    }

    // Tyhjä ketju on kuuma vain, kun sille odotetaan saapuvaa siirtoa.
    internal fun isHot(a: ChainAddress): Boolean {
        val b = loadedBalances(a.chain.id)
        // An unknown balance (null) always counts as hot.
        if (b != null && b.usdt.signum() <= 0 && b.native.signum() <= 0) {
            return (expectingUntil[a.chain.id] ?: 0L) > SystemClock.elapsedRealtime()
        }
        return true
    }

    internal fun updatePolling() {
        // Polling needs all four: wallet visible, app in foreground, Home screen, and an
        // interaction within the last 3 minutes.
        if (walletVisible && inForeground && screen is Screen.Home &&
            SystemClock.elapsedRealtime() - lastInteraction <= IDLE_STOP
        ) {
            // Keeps a single poll loop. A second call while it runs changes nothing.
            if (pollJob?.isActive == true) return
            pollJob = viewModelScope.launch { pollBalances(this) }
            return
        }
        pollJob?.cancel()
        pollJob = null
    }

    internal suspend fun runRefresh(targets: List<ChainAddress>, visible: Boolean): RefreshOutcome = coroutineScope {
        // Prices and every target's balances, in parallel (RunRefresh.kt); the spinner shows only
        // for a visible refresh.
        runRefresh(visible, targets, this)
    }

    // Viimeisin onnistunut saldo, myös epäonnistuneen päivityksen jälkeen.
    fun loadedBalances(chainId: String): Balances? = when (val state = balances[chainId]) {
        is BalanceState.Loaded -> state.balances
        is BalanceState.Failed -> state.last?.balances
        else -> null
    }

    fun totalValue(addresses: List<ChainAddress>): Total? {
        var total = java.math.BigDecimal.ZERO; var values = false; var complete = true
        for (a in addresses) {
            val b = loadedBalances(a.chain.id) ?: continue
            values = true
            // Raw units are scaled by the chain's USDT decimals, e.g. 1500000 with 6 decimals adds
            // 1.500000.
            total = total.add(b.usdt.toBigDecimal(a.chain.usdtDecimals))
            // The elvis belongs inside the if, so the total is marked incomplete only when a
            // positive native balance is counted and nativeUsdt gives null. Chains with no loaded
            // balance are skipped without marking it incomplete.
            if (b.native.signum() > 0 && valueNativeCoins) nativeUsdt(a.chain, b.native)?.let {
                total = total.add(it)
            } ?: run { complete = false }
        }
        // Null when no address had a loaded balance, including an empty list.
        return if (values) Total(total, complete) else null
    }

    // ===== Receive =====

    fun openReceive(home: Screen.Home, index: Int = 0) { screen = Screen.Receive(home, index) }

    // ===== Transaction detail =====

    fun openTransaction(home: Screen.Home, entry: ChainRecord) { screen = Screen.Transaction(home, entry) }

    suspend fun transactionStatus(entry: ChainRecord): TxStatus = withContext(Dispatchers.IO) {
        TxStatusFetch(entry.chain, this@WalletViewModel, entry.record)()
    }

    // ===== Send =====

    fun openSend(home: Screen.Home, from: ChainAddress, kind: TxKind, prefillTo: String = "") {
        // Cancels any send in progress and clears its state so the new form starts clean.
        sendJob?.cancel(); sendBusy = false; sendError = null; feeShort = null
        screen = Screen.Send(home, from, kind, prefillTo)
    }

    fun openLegal(doc: String) { screen = Screen.Legal(doc, screen) }

    fun goTo(s: Screen) { sendError = null; screen = s }

    fun backHome(home: Screen.Home) { sendJob?.cancel(); sendError = null; screen = home; refreshBalances(home.addresses) }

    fun backToSend(c: Screen.Confirm) {
        val tx = c.tx
        val decimals = if (tx.kind == TxKind.USDT) tx.chain.usdtDecimals else tx.chain.nativeDecimals
        // first throws if home has no address on the transaction's chain.
        screen = Screen.Send(c.home, c.home.addresses.first { it.chain.id == tx.chain.id }, tx.kind, tx.to, Codec.formatUnits(tx.amount, decimals))
    }

    fun backToSendWithAmount(c: Screen.Confirm, amount: BigInteger) {
        val tx = c.tx
        val decimals = if (tx.kind == TxKind.USDT) tx.chain.usdtDecimals else tx.chain.nativeDecimals
        sendError = null
        screen = Screen.Send(c.home, c.home.addresses.first { it.chain.id == tx.chain.id }, tx.kind, tx.to, Codec.formatUnits(amount, decimals))
    }

    fun clearSendError() { sendError = null; feeShort = null }

    // ===== Omat osoitteet -ehdotukset =====

    // Kaikkien tilien osoitteet annetulla ketjulla -> tili.
    private fun ownAddresses(chainId: String): Map<Account, String> = accounts
        .mapNotNull { a -> accountAddrs[a.index]?.firstOrNull { addr -> addr.chain.id == chainId }?.let { a to it.address } }
        .toMap()

    fun suggestions(from: ChainAddress): List<AddressSuggestion> {
        val own = ownAddresses(from.chain.id).filterKeys { it.index != from.account }
        // Muiden tilien osoitteet ensin, sitten enintään 5 historiaosoitetta, joista puuttuvat
        // lähettäjä itse ja omat osoitteet.
        val selfItems = own.map { (acc, addr) -> AddressSuggestion(addr, acc, 0, 0L) }
        val history = sentStore.recipients(from.chain.id, from.chain.network.proxyPath)
            .filter { h -> !AddressSafety.same(h.address, from.address) && own.values.none { AddressSafety.same(it, h.address) } }
            .take(5)
            .map { AddressSuggestion(it.address, null, it.count, it.lastUsed) }
        return selfItems + history
    }

    // Vastaanottajan tunnistus: oma tili, lähetyshistorian määrä tai lookalike-varoitus,
    // kun osoite on tuntematon.
    fun recipientInfo(from: ChainAddress, to: String): RecipientInfo {
        // Trimmed once so every comparison below uses the same string.
        val target = to.trim()
        val own = ownAddresses(from.chain.id)
        val selfLabel = own.entries.firstOrNull { AddressSafety.same(it.value, target) }?.key
        val history = sentStore.recipients(from.chain.id, from.chain.network.proxyPath)
        val historyCount = history.firstOrNull { AddressSafety.same(it.address, target) }?.count ?: 0
        // Only unknown recipients are checked for look-alikes, against both history and own
        // addresses.
        val lookAlike = if (selfLabel != null || historyCount > 0) null
            else AddressSafety.findLookAlike(target, history.map { it.address } + own.values)
        return RecipientInfo(selfLabel, historyCount, lookAlike)
    }

    // Natiivin puute kuluihin: haetaan muiden tilien natiivisaldot samalla ketjulla.
    fun openFeeHelp(home: Screen.Home, chainId: String, need: BigInteger?, back: Screen) {
        screen = Screen.FeeHelp(home, chainId, need, back)
        // Clears results from an earlier chain before fetching, and the done flag stays false
        // until every fetch ends.
        otherJob?.cancel()
        otherNative.clear()
        otherNativeDone = false
        otherJob = viewModelScope.launch { FeeHelpBlock(this@WalletViewModel, chainId)() }
    }


    /** Switch to account [index] and open a native send to the current account's address on [chainId]. */
    fun fundFromAccount(index: Int, chainId: String) {
        // The recipient is resolved from the account active before the switch; after
        // switchAccount, currentAccount points at the new account. If that account has no address
        // on chainId, nothing changes.
        val me = accountAddrs[currentAccount]?.firstOrNull { it.chain.id == chainId } ?: return
        switchAccount(index)
        // The screen is read after the switch, so the sending address comes from the newly
        // selected account. Any screen other than Home leaves the send unopened.
        val home = screen
        if (home is Screen.Home) {
            val from = home.addresses.firstOrNull { it.chain.id == chainId } ?: return
            openSend(home, from, TxKind.NATIVE, prefillTo = me.address)
        }
    }

    /** Address input check. Returns null when fine; nothing is an error while the field is empty. */
    fun addressProblem(from: ChainAddress, to: String): String? {
        val a = to.trim()
        if (a.isEmpty()) return null
        // A checksum failure is tested before general validity, so it gets its own message.
        if (from.chain.hasBadChecksum(a)) return Txt.t(R.string.addr_bad_checksum)
        if (from.chain.isValidAddress(a)) {
            // Self-sends are matched case-insensitively against the sender's address.
            return if (a.equals(from.address, ignoreCase = true)) Txt.t(R.string.addr_self) else null
        }
        // Not valid for this chain: a Tron match is reported ahead of any other network match.
        val nets = Chains.networksForAddress(a)
        return when {
            nets.any { it.id == TronAdapter.id } -> Txt.t(R.string.addr_is_tron)
            nets.isNotEmpty() -> Txt.t(R.string.addr_is_evm)
            else -> Txt.t(R.string.addr_bad)
        }
    }

    fun prepare(s: Screen.Send, to: String, amountText: String, lookAlikeAck: Boolean = false) {
        val from = s.from
        val kind = s.kind
        val chain = from.chain
        sendError = null
        feeShort = null
        // Update-required latch holds regardless of what the caller passed.
        if (updateForced) {
            sendError = Txt.t(R.string.send_update_required)
            return
        }
        if (to.isBlank()) { sendError = Txt.t(R.string.send_need_address); return }
        // Same check as the address field: wrong checksum, own address, wrong network.
        addressProblem(from, to)?.let { sendError = it; return }
        // Look-alike recipient (address poisoning): block until the user acknowledges.
        val info = recipientInfo(from, to)
        // The look-alike block applies only while lookAlikeAck is false; passing true lets the
        // same recipient through.
        if (info.lookAlikeOf != null && !lookAlikeAck) {
            sendError = Txt.t(R.string.lookalike_need_ack)
            return
        }
        val b = loadedBalances(chain.id)
        val decimals = if (kind == TxKind.USDT) chain.usdtDecimals else chain.nativeDecimals
        val amount = TxCodec.parseUnits(amountText, decimals)
        // The error message includes the allowed decimals for this kind, for example 6 when the
        // USDT decimals are 6.
        if (amount == null) { sendError = Txt.t(R.string.send_bad_amount, decimals); return }
        val balance = if (kind == TxKind.USDT) b?.usdt else b?.native
        // With no loaded balance this check is skipped. The fee is not counted, so amount equal to
        // balance passes here.
        if (balance != null && amount > balance) {
            val sym = if (kind == TxKind.USDT) "USDT" else chain.nativeSymbol
            sendError = Txt.t(R.string.send_insufficient, Codec.formatUnits(balance, decimals), sym)
            return
        }
        // Busy is set before launch, so confirm and other busy guards see it immediately.
        sendBusy = true
        sendJob = viewModelScope.launch {
            runPrepare(chain, kind, from, b, amount, to, s, info)
        }
    }

    fun maxNative(s: Screen.Send, to: String, onAmount: (String) -> Unit) {
        val from = s.from
        val chain = from.chain
        sendError = null
        feeShort = null
        // No loaded balance: nothing to do.
        val balance = loadedBalances(chain.id)?.native ?: return
        // Max is refused until the recipient passes the same address checks as prepare.
        if (to.isBlank() || addressProblem(from, to) != null) {
            sendError = Txt.t(R.string.send_max_need_address)
            return
        }
        maxBusy = true
        viewModelScope.launch {
            maxNativeAmount(this@WalletViewModel, chain, balance, onAmount) { MaxNativeTransfer(chain, this@WalletViewModel, s, to)() }
        }
    }

    /** Was the same transfer (kind, amount, recipient) sent from this address in the last ten minutes? */
    internal fun isRecentDuplicate(tx: PreparedTx, account: Int): Boolean {
        // 600_000 ms is ten minutes.
        val since = System.currentTimeMillis() - 600_000L
        return sentStore.list(tx.chain.id, tx.chain.network.proxyPath, tx.from, account == 0).any {
            it.timeMillis >= since && it.kind == tx.kind && it.amount == tx.amount &&
                it.counterparty.equals(tx.to, ignoreCase = true)
        }
    }

    /**
     * Identity, not equality: a newly prepared tx with the same fields is not treated as already
     * submitted.
     */
    fun alreadySubmitted(c: Screen.Confirm): Boolean = submitted === c.tx

    fun confirmSend(c: Screen.Confirm, cred: Credential) {
        // Rent is checked before sponsor, so rent wins if both flags are set.
        if (c.useRent) { confirmTronRent(c, cred); return }
        if (c.useSponsor) {
            if (c.tx.chain.id == TronAdapter.id) confirmTronSponsored(c, cred) else confirmSponsored(c, cred)
            return
        }
        val tx = c.tx
        if (sendBusy || sendJob?.isActive == true) return
        // Double-tap guard: identity of the prepared tx.
        if (submitted === tx) return
        submitted = tx
        val sender = c.home.addresses
            .firstOrNull { it.chain.id == tx.chain.id && it.address == tx.from }
            ?.account
        // When no home address matches the tx, sender is null and the snapshot is null.
        val snapshot = accounts.firstOrNull { it.index == sender }
        sendBusy = true
        sendError = null
        sendJob = viewModelScope.launch { runConfirmSend(c, tx, Ref.ObjectRef(), snapshot, cred) }
    }

    /** Fee quote from the Tron sponsor or the EVM sponsored transfer. */
    internal fun sponsorQuote(chain: ChainAdapter, spec: SponsorSpec, from: String, to: String, amount: BigInteger): FeeQuote? =
        if (chain.id == TronAdapter.id) TronSponsor.quote(client, spec, from, to, amount)
        else SponsoredTransfer.quote(client, spec, from, to, amount)

    /** Sponsor for a USDT send, or null. Outside Tron the sponsor's fee recipient gets none. */
    fun sponsorFor(chain: ChainAdapter, kind: TxKind, from: String): SponsorSpec? {
        val sponsor = chain.network.sponsor
        // Example: on an EVM chain, sending from sponsor.feeRecipient yields null. On Tron the
        // same address still gets the sponsor. Native sends never get one.
        return if (sponsor == null || kind != TxKind.USDT ||
            (chain.id != TronAdapter.id && from.equals(sponsor.feeRecipient, ignoreCase = true))
        ) null else sponsor
    }

    /** Whether [from] is an owner of the Tron sponsor. */
    fun isFeeOwner(chain: ChainAdapter, from: String): Boolean {
        if (chain.id == TronAdapter.id) {
            val sponsor = chain.network.sponsor
            if (sponsor != null && TronSponsor.isOwner(sponsor, from)) return true
        }
        return false
    }

    /** Switch the confirm screen between paying the fee in USDT (sponsored) and in the native coin. */
    fun setPayWithUsdt(c: Screen.Confirm, on: Boolean) {
        if (sendBusy) return
        if (on && (c.sponsor == null || !c.sponsorOk)) return
        if (!on && !c.nativeOk) return
        sendError = null
        feeNotice = null
        // useSponsor and useRent are kept mutually exclusive.
        screen = c.copy(useSponsor = on, useRent = false)
    }

    /** Re-quote the Tron rent. */
    fun requoteRent(c: Screen.Confirm, onDone: (Screen.Confirm?) -> Unit = {}) {
        val spec = c.tx.chain.network.sponsor ?: return
        // requote and requoteRent share quoteBusy, so only one quote of either kind runs at a
        // time.
        if (quoteBusy) return
        quoteBusy = true
        viewModelScope.launch {
            requoteRentAction(c, onDone, spec)
        }
    }

    /** Pay the fee by rent, if a usable rent quote exists. */
    fun setPayRent(c: Screen.Confirm) {
        if (sendBusy) return
        if (c.rent == null || !c.rentOk) return
        sendError = null
        feeNotice = null
        screen = c.copy(useSponsor = false, useRent = true)
    }

    /** Re-quote the sponsor fee for the confirm screen; a silent re-quote keeps the current error. */
    fun requote(c: Screen.Confirm, silent: Boolean = false, onDone: (Screen.Confirm?) -> Unit = {}) {
        val spec = c.tx.chain.network.sponsor ?: return
        if (quoteBusy) return
        quoteBusy = true
        // A silent re-quote leaves any shown error in place.
        if (!silent) sendError = null
        viewModelScope.launch {
            requoteAction(c, onDone, spec)
        }
    }

    /** True until a sponsored send from this address was recorded; always false on Tron. */
    fun isFirstSponsored(chain: ChainAdapter, address: String): Boolean {
        if (chain.id == TronAdapter.id) return false
        // The key is "chainId|proxyPath|lowercased address", so case variants share one marker. A
        // missing key reads false, which means "first".
        return aaPrefs.getBoolean("${chain.id}|${chain.network.proxyPath}|" +
            address.lowercase(), false).not()
    }

    internal fun markSponsoredUsed(chain: ChainAdapter, address: String) {
        aaPrefs.edit().putBoolean("${chain.id}|${chain.network.proxyPath}|" +
            address.lowercase(), true).apply()
    }

    /** Confirm a sponsored (gasless) send with the quote shown on the confirm screen. */
    private fun confirmSponsored(c: Screen.Confirm, cred: Credential) {
        val tx = c.tx
        val cached = c.sponsor ?: return
        val network = tx.chain.network
        val spec = network.sponsor ?: return
        if (sendBusy || sendJob?.isActive == true) return
        if (submitted === tx) return
        // An expired quote is never used.
        if (cached.secondsLeft(System.currentTimeMillis()) <= 0) {
            sendError = Txt.t(R.string.sponsor_quote_expired); return
        }
        submitted = tx
        val sender = c.home.addresses
            .firstOrNull { it.chain.id == tx.chain.id && it.address == tx.from }?.account
        val snapshot = accounts.firstOrNull { it.index == sender }
        sendBusy = true
        sendError = null
        sendJob = viewModelScope.launch {
            runSponsoredConfirm(c, tx, cached, Ref.ObjectRef(), snapshot, network, spec, cred)
        }
    }

    private fun confirmTronSponsored(c: Screen.Confirm, cred: Credential) {
        val tx = c.tx
        val cached = c.sponsor ?: return
        val network = tx.chain.network
        val spec = network.sponsor ?: return
        if (sendBusy || sendJob?.isActive == true) return
        if (submitted === tx) return
        // Same expiry rule as the EVM path: an expired quote never starts a send, and the tx is
        // not marked submitted.
        if (cached.secondsLeft(System.currentTimeMillis()) <= 0) {
            sendError = Txt.t(R.string.sponsor_quote_expired); return
        }
        submitted = tx
        val sender = c.home.addresses
            .firstOrNull { it.chain.id == tx.chain.id && it.address == tx.from }?.account
        val snapshot = accounts.firstOrNull { it.index == sender }
        sendBusy = true
        sendError = null
        sendJob = viewModelScope.launch {
            confirmTronSponsoredFlow(c, tx, cached, Ref.ObjectRef(), snapshot, spec, cred, network)
        }
    }


    /**
     * Submits the transfer together with the sponsor's fee-tx for the quoted rent.
     */
    private fun confirmTronRent(c: Screen.Confirm, cred: Credential) {
        val tx = c.tx
        val rent = c.rent ?: return
        val quote = rent.quote
        val net = tx.chain.network
        val sponsor = net.sponsor ?: return
        if (sendBusy || sendJob?.isActive == true) return
        if (submitted == tx) return // dedup: don't sign the same tx twice
        val ttl = quote.secondsLeft(System.currentTimeMillis())
        // An expired quote returns before marking the tx submitted, so it can be retried with a
        // fresh quote.
        if (ttl <= 0) {
            sendError = Txt.t(R.string.sponsor_quote_expired)
            return
        }
        // This is marked before the coroutine starts, so a repeated call for the same tx returns
        // at the dedup check even while the send is in flight.
        submitted = tx
        val acc = c.home.addresses.firstOrNull { it.chain.id == tx.chain.id && it.address == tx.from }?.account
            ?.let { a -> accounts.firstOrNull { it.index == a } }
        sendBusy = true
        sendError = null
        sendJob = viewModelScope.launch {
            runConfirmTronRent(this@WalletViewModel, c, tx, quote, Ref.ObjectRef(), acc, sponsor, cred, net)
        }
    }

    /**
     * Waits for the sponsored main-tx; a resubmission sends the same signed pair again.
     */
    suspend fun pollTronSponsored(
        tx: PreparedTx, q: FeeQuote, signed: TronSponsor.Signed, first: TronSponsor.Result?,
    ) {
        // Each resubmission sends the already signed pair and never signs again.
        pollTronResult(tx, signed.mainId, first) { TronSponsor.submit(client, q, signed.feeTx, signed.mainTx) }
    }

    suspend fun pollTronResult(
        tx: PreparedTx,
        mainId: String,
        first: TronSponsor.Result?,
        resubmit: () -> TronSponsor.Result,
    ) {
        val proxyPath = tx.chain.network.proxyPath
        // No first result means the relay never accepted the tx; it must be re-submitted.
        var needsResubmit = first == null
        // A first result that is present but unsuccessful is not re-submitted; it is only polled.
        if (first?.success == true) {
            txStatus = TxStatus.Success(BigInteger.ZERO)
            history = null
            return
        }
        // Poll every 4 s, at most 60 times.
        repeat(60) { attempt ->
            delay(4_000)
            // Re-submit on the first tick and every third tick after it until the relay accepts it.
            if (needsResubmit && attempt % 3 == 0) {
                try {
                    withContext(Dispatchers.IO) { resubmit() }
                    // Cleared before saving, so a later tick does not re-submit again.
                    needsResubmit = false
                    withContext(Dispatchers.IO) { pollTronMarkSent(tx, proxyPath, mainId) }
                } catch (_: NetworkUncertainException) {
                    // Proxy flake — keep polling.
                } catch (e: ChainException) {
                    // A rejected re-submit may mean an earlier copy already landed; a failed
                    // lookup counts as not on chain.
                    val onChain = runCatching {
                        withContext(Dispatchers.IO) { pollTronOnChain(tx, mainId) }
                    }.getOrNull()
                    if (onChain != true) {
                        withContext(Dispatchers.IO) { pollTronRemoveSent(tx, proxyPath, mainId) }
                        txStatus = TxStatus.Failed(BigInteger.ZERO, e.message ?: "", true)
                        history = null
                        return
                    }
                    // Already on chain, so stop re-submitting and poll its status instead.
                    needsResubmit = false
                }
            }
            if (!needsResubmit) {
                val st = runCatching {
                    withContext(Dispatchers.IO) { pollTronStatus(tx, mainId) }
                }.getOrNull()
                // Pending or a failed lookup keeps polling; if all 60 ticks pass, the function
                // returns without setting any status.
                if (st != null && st != TxStatus.Pending) {
                    txStatus = st
                    history = null
                    return
                }
            }
        }
    }

    private val SPONSORED_POLLS = 75
    private val SPONSORED_POLL_MS = 4000L
    private val SPONSORED_RECHECK_EVERY = 3           // re-run the call-id lookup on every third poll while it is still uncertain
    /**
     * Sponsored tx: polls up to [SPONSORED_POLLS] times, [SPONSORED_POLL_MS] apart. While the submission is uncertain
     * and no call id is known, the call-id lookup is re-run every [SPONSORED_RECHECK_EVERY] polls. Once a call id is
     * known its status decides the outcome: code 200 is success, code >= 400 is a revert. If no outcome is reached
     * within the polls, the status is left as it is.
     */
    internal suspend fun pollSponsored(tx: PreparedTx, q: FeeQuote, opHash: String, params: JSONObject,
                                      firstCallId: String?, uncertain: Boolean) {
        // Without a sponsor the tx status is left untouched.
        val net = tx.chain.network; val sponsor = net.sponsor ?: return
        // No call id and no doubt about the submission: nothing to poll.
        if (!uncertain && firstCallId == null) {
            txStatus = TxStatus.Success(BigInteger.ZERO); history = null; return
        }
        var callId: String? = firstCallId
        var unresolved = uncertain
        // The wait is at most 75 × 4000 ms, about five minutes.
        repeat(SPONSORED_POLLS) { steps ->
            delay(SPONSORED_POLL_MS)
            // steps counts from 0, so the lookup runs after the first delay and then on polls 3,
            // 6, 9 and so on.
            if (unresolved && callId == null && steps % SPONSORED_RECHECK_EVERY == 0) {
                try {
                    val id = withContext(Dispatchers.IO) { submitSponsored(sponsor, q, params) }
                    // This is cleared before the null check, so any lookup that returns, with or
                    // without an id, ends the lookups for good.
                    unresolved = false
                    callId = id
                    // A lookup that succeeds but yields no call id counts as settled, and polling
                    // ends as a success.
                    if (id == null) {
                        withContext(Dispatchers.IO) { removeSponsoredHash(tx, net, opHash) }
                        txStatus = TxStatus.Success(BigInteger.ZERO); history = null; return
                    }
                    withContext(Dispatchers.IO) { markSentSubmitted(this@WalletViewModel, tx, net, opHash, id) }
                } catch (e: NetworkUncertainException) {
                    // Still uncertain: go on with whatever call id is known.
                } catch (e: ChainException) {
                    withContext(Dispatchers.IO) { removeSponsoredHash(tx, net, opHash) }
                    txStatus = TxStatus.Failed(BigInteger.ZERO, e.message ?: "", true); history = null; return
                }
            }

            // With no call id yet there is no status to ask for, so this poll only waits for the
            // next lookup.
            val id = callId ?: return@repeat
            val status = withContext(Dispatchers.IO) { sponsorStatus(this@WalletViewModel, sponsor, id) }
            when {
                status.code == 200 -> {
                    // A missing tx hash still counts as success, but the update call and the
                    // screen change are skipped.
                    status.txHash?.let { h ->
                        withContext(Dispatchers.IO) { rekeySentEntry(this@WalletViewModel, tx, net, opHash, h) }
                        // Point the result screen at the landed tx if it still shows this operation.
                        (screen as? Screen.TxResult)?.takeIf { it.txid == opHash }?.let {
                            screen = it.copy(txid = h, pending = false, confirmed = true)
                        }
                    }
                    markSponsoredUsed(tx.chain, tx.from)
                    txStatus = TxStatus.Success(BigInteger.ZERO); history = null; return
                }
                // Any other code leaves the outcome open, and polling goes on.
                status.code >= 400 -> {
                    withContext(Dispatchers.IO) { removeSponsoredHash(tx, net, opHash) }
                    txStatus = TxStatus.Failed(BigInteger.ZERO,
                        Txt.t(R.string.sponsor_reverted)); history = null; return
                }
                else -> {}
            }
        }
    }


    /**
     * Suspends for at most 75 polls. If no final status arrives by then, it returns with txStatus
     * unchanged.
     */
    suspend fun pollStatus(prepared: PreparedTx, signed: SignedTx, uncertain: Boolean) {
        val proxyPath = prepared.chain.network.proxyPath
        val isTron = prepared.chain.id == TronAdapter.id
        var uncertainActive = uncertain
        // Poll every 4 s for up to ~5 min.
        repeat(75) {
            // The delay comes first, so the first check runs 4 s after the call.
            delay(4_000)
            if (uncertainActive) {
                // While uncertain, check whether the outcome was already recorded; if so,
                // stop treating the send as uncertain.
                val knownAlready = runCatching {
                    withContext(Dispatchers.IO) { PollStatusKnown(prepared, this@WalletViewModel, signed)() }
                }.getOrNull()
                // A failed lookup (null) is treated like false and falls through to the expiry
                // check.
                if (knownAlready == true) {
                    uncertainActive = false
                    withContext(Dispatchers.IO) { PollStatusMarkSent(this@WalletViewModel, prepared, proxyPath, signed)() }
                } else {
                    // If it is still unclear whether the network received this send but it
                    // has very likely expired, resolve it as not sent.
                    val entry = SentLog.Entry(
                        signed.txid, System.currentTimeMillis(), prepared.kind.name, prepared.to,
                        prepared.amount.toString(), prepared.from, "unsent", signed.raw, signed.expires
                    )
                    val now = System.currentTimeMillis()
                    // Only Tron sends can be resolved as never sent here. Other chains stay
                    // uncertain until a final status or a successful resubmit.
                    val veryLikelyExpired = isTron && SentLog.resolve(entry, false, true, now) == SentLog.Resolution.NEVER_SENT
                    if (veryLikelyExpired) {
                        withContext(Dispatchers.IO) { PollStatusRemove(this@WalletViewModel, prepared, proxyPath, signed)() }
                        txStatus = TxStatus.Failed(BigInteger.ZERO, Txt.t(R.string.result_not_sent), true)
                        history = null
                        return
                    }
                    // While still uncertain, resubmit the same signed transaction every third poll.
                    if (it % 3 == 0 && SentLog.canRebroadcast(entry, isTron, now)) {
                        // A failed resubmit is swallowed. The send stays uncertain, and the status
                        // is still fetched below.
                        val ok = runCatching { withContext(Dispatchers.IO) { PollStatusBroadcast(prepared, this@WalletViewModel, signed)() } }
                        // A successful resubmit ends the uncertain state.
                        if (ok.isSuccess) {
                            uncertainActive = false
                            withContext(Dispatchers.IO) { PollStatusMarkSent(this@WalletViewModel, prepared, proxyPath, signed)() }
                        }
                    }
                }
            }
            // A failed fetch counts as Pending, and polling continues.
            val st = runCatching {
                withContext(Dispatchers.IO) { PollStatusTxStatus(prepared, this@WalletViewModel, signed)() }
            }.getOrNull()
            if (st != null && st != TxStatus.Pending) {
                // Final status reached; resolve the uncertain result if one was recorded.
                if (uncertainActive) {
                    withContext(Dispatchers.IO) { PollStatusMarkSent(this@WalletViewModel, prepared, proxyPath, signed)() }
                }
                txStatus = st; history = null; return
            }
        }
    }


    /**
     * Settles saved uncertain sends for this chain and sender in order. Returns the first entry it
     * cannot settle yet, leaving later entries for a later pass, or null once none is left.
     */
    internal fun pendingUnknown(chain: ChainAdapter, from: String): SentLog.Entry? {
        val proxyPath = chain.network.proxyPath
        val tron = chain.id == TronAdapter.id
        val chainId = chain.id
        for (t in sentStore.uncertain(chainId, proxyPath, from)) {
            // A saved sponsored rent: resubmit both of its legs as they were signed.
            val rent = TronSponsor.decodeRentRaw(t.raw)
            if (rent != null) {
                try {
                    TronSponsor.submitRent(client, rent.quote, rent.payTx, rent.mainTx)
                    sentStore.markSent(chainId, proxyPath, t.txid); continue
                } catch (e: NetworkUncertainException) {
                    // In flight.
                } catch (e: ChainException) {
                    // Rejected: settle it by whether the chain knows the txid.
                    val onchain = runCatching { chain.isKnown(client, t.txid) }
                        .getOrNull()
                    // Null means the lookup itself failed, so the entry stays unresolved and
                    // scanning stops here.
                    if (onchain == null) return t
                    if (onchain) sentStore.markSent(chainId, proxyPath, t.txid)
                    else sentStore.remove(chainId, proxyPath, t.txid)
                    continue
                }
                // Reached only when the resubmit was NetworkUncertainException, so the entry stays
                // unresolved.
                return t
            }
            // A saved sponsored pair (fee leg and main leg): resubmit both as signed.
            val saved = TronSponsor.decodeRaw(t.raw)
            if (saved != null) {
                try {
                    TronSponsor.submit(client, saved.quote, saved.feeTx, saved.mainTx)
                    sentStore.markSent(chainId, proxyPath, t.txid); continue
                } catch (e: NetworkUncertainException) {
                    // In flight.
                } catch (e: ChainException) {
                    // Rejected: settle it by whether the chain knows the txid.
                    val onchain = runCatching { chain.isKnown(client, t.txid) }
                        .getOrNull()
                    if (onchain == null) return t
                    if (onchain) sentStore.markSent(chainId, proxyPath, t.txid)
                    else sentStore.remove(chainId, proxyPath, t.txid)
                    continue
                }
                return t
            }
            // A saved sponsored transfer: resubmit that exact body instead of signing again.
            val sponsored = SponsoredTransfer.decodeRaw(t.raw)
            val sponsor = chain.network.sponsor
            if (sponsored != null && sponsor != null) {
                try {
                    val sid = SponsoredTransfer.submit(
                        client, sponsor, sponsored.first, sponsored.second,
                    )
                    // A null id from submit drops the entry; otherwise the returned id is recorded
                    // against the saved txid.
                    if (sid == null) {
                        sentStore.remove(chainId, proxyPath, t.txid)
                    } else {
                        sentStore.markSubmitted(chainId, proxyPath, t.txid, sid)
                    }
                } catch (e: NetworkUncertainException) {
                    // In flight: stay unresolved so the next send retries.
                    return t
                } catch (e: ChainException) {
                    // Definitively rejected: drop it.
                    sentStore.remove(chainId, proxyPath, t.txid)
                }
                continue
            }
            // Counts as on chain if the txid is known or its status has left Pending. Any failure
            // of either lookup gives null.
            val onchain = runCatching {
                chain.isKnown(client, t.txid) ||
                    chain.txStatus(client, t.txid) != TxStatus.Pending
            }.getOrNull()
            if (onchain == null) return t // still can't tell: stop here
            val now = System.currentTimeMillis()
            when (SentLog.resolve(t, onchain, tron, now)) {
                SentLog.Resolution.ON_CHAIN -> sentStore.markSent(chainId, proxyPath, t.txid)
                SentLog.Resolution.NEVER_SENT -> sentStore.remove(chainId, proxyPath, t.txid)
                SentLog.Resolution.UNKNOWN -> {
                    // Not decided yet: if the exact bytes are held and replaying
                    // them is still allowed, rebroadcast them.
                    val raw = t.raw
                    if (raw != null && SentLog.canRebroadcast(t, tron, now)) {
                        try {
                            chain.broadcast(client, SignedTx(raw, t.txid, t.expires))
                            sentStore.markSent(chainId, proxyPath, t.txid)
                        } catch (e: NetworkUncertainException) {
                            // Still in flight: stay unresolved so a later
                            // refresh can try again.
                            return t
                        } catch (e: ChainException) {
                            // Definitively not accepted: no longer worth
                            // holding on to.
                            sentStore.remove(chainId, proxyPath, t.txid)
                        }
                    } else {
                        // No raw bytes held, or replaying them is not allowed:
                        // stop deciding for this entry.
                        return t
                    }
                }
            }
        }
        return null
    }

    fun loadAllHistory(addresses: List<ChainAddress>) {
        // Cancelling the old job also cancels its per-chain children, so a slower earlier load
        // cannot overwrite this one.
        historyJob?.cancel()
        historyBusy = true
        historyErrors = emptyList()

        historyJob = viewModelScope.launch {
            LoadAllHistory(addresses, this@WalletViewModel)(this)
        }
    }

    /**
     * Opens [home]'s recovery-phrase backup, unlocked with [cred]. The account is the one matching
     * the first address of [home]; if there is none, or reading the backup fails, the screen stays
     * as it is.
     */
    fun viewMnemonic(home: Screen.Home, cred: Credential) {
        viewModelScope.launch {
            val account = home.addresses.firstOrNull()?.let { address -> accounts.firstOrNull { it.index == address.account } }
                ?: return@launch
            // Any failure reading the backup becomes null, so the current screen is left unchanged.
            // A wrong credential and any other failure alike give null; no error is shown.
            val next = runCatching {
                // Backup is read off the main thread; the screen is set back on the launch context.
                withContext(Dispatchers.IO) {
                    val secrets = openVault(cred)
                    // A private-key wallet shows its key instead of words.
                    if (secrets.kindOf(account.walletId) == WalletKind.PRIVATE_KEY) {
                        Screen.ViewMnemonic(home, listOf(secrets.privateKeyFor(account)), privateKey = true)
                    } else {
                        Screen.ViewMnemonic(home, secrets.mnemonicFor(account).split(" "))
                    }
                }
            }.getOrNull() ?: return@launch
            screen = next
        }
    }

    /**
     * Jobs are cancelled before state is cleared, so none of them can refill balances, history or
     * addresses afterwards.
     */
    fun wipe() {
        balanceJob?.cancel()
        historyJob?.cancel()
        pollJob?.cancel()
        balances.clear()
        history = null
        accountAddrs.clear()
        pool.clear()
        discoveryJob?.cancel()
        viewModelScope.launch {
            // The wipe completes before any state is reset, so the account list reloaded next reflects
            // the wiped store.
            withContext(Dispatchers.IO) { wipeAll() }
            accounts = accountStore.list()
            // Back to a single mnemonic wallet at index 0.
            walletKinds = mapOf(0 to WalletKind.MNEMONIC)
            currentAccount = 0; discoveredAccounts = 0
            biometricEnabled = false
            bioEnrollPending = null
            screen = Screen.Welcome
        }
    }

    private fun installId(): String {
        settings.getString("client_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        // Made once and reused on later launches. It stays until the app's private preferences are
        // cleared.
        settings.edit { putString("client_id", id) }
        return id
    }

    private fun appVersion(app: Application): String =
        runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }
            .getOrNull() ?: "?"

    /**
     * False while no update is known.
     */
    val updateForced: Boolean
        get() = update?.let { UpdateManifest.isForced(it, updater.currentVersionCode) } ?: false

    fun checkUpdate(manual: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // The same job slot holds checks and downloads, so neither starts while the other runs.
        if (updateJob?.isActive == true) return
        // Automatic checks run at most once per 6 h (6 × 60 × 60,000 = 21,600,000 ms).
        // elapsedRealtime is used so wall-clock changes do not shorten or stretch the gap. Zero
        // means no check has run yet.
        if (!manual && lastUpdateCheck != 0L && now - lastUpdateCheck < 6 * 60 * 60_000L) return
        // Stamped before the check runs, so a failed automatic check also waits the full interval.
        lastUpdateCheck = now
        // Only manual checks show progress. Automatic failures leave the phase untouched.
        if (manual) updatePhase = UpdatePhase.Checking
        updateJob = viewModelScope.launch { runUpdateCheck(manual) }
    }

    fun downloadUpdate() {
        val info = update ?: return
        if (updateJob?.isActive == true) return
        // Set before launching so the UI shows 0 of info.size at once.
        updatePhase = UpdatePhase.Downloading(0, info.size)
        updateJob = viewModelScope.launch { downloadUpdate(info) }
    }

    fun canInstallUpdate(): Boolean = updater.canInstall()

    fun installPermissionIntent(): Intent = updater.permissionIntent()

    /**
     * Null when there is no update or its download is not present.
     */
    fun installIntent(): Intent? = update?.let { updater.downloaded(it)?.let(updater::installIntent) }

    fun updateNotes(info: UpdateInfo): String =
        UpdateManifest.notesFor(info, Locale.getDefault().language)

    /** The work [prepare] launches: checks, builds and quotes the transfer, then opens Confirm. */
    private suspend fun runPrepare(
        chain: ChainAdapter,
        kind: TxKind,
        from: ChainAddress,
        loaded: Balances?,
        amount: BigInteger,
        to: String,
        send: Screen.Send,
        info: com.bratevan.wallet.ui.RecipientInfo,
    ) {
        try {
            // A recent broadcast in an unknown state blocks a new send.
            val prev = withContext(Dispatchers.IO) { PrepareUnknownEntry(this@WalletViewModel, chain, from)() }
            if (prev != null) {
                val m = SentLog.minutesLeft(
                    prev, chain.id == TronAdapter.id, System.currentTimeMillis(),
                )
                sendError =
                    if (m != null) Txt.t(com.bratevan.wallet.R.string.send_prev_unknown_tron, m)
                    else Txt.t(com.bratevan.wallet.R.string.send_prev_unknown)
                return
            }

            var sp = sponsorFor(chain, kind, from.address)
            var pt: PreparedTx? = null
            var buildErr: ChainException? = null
            try {
                pt = withContext(Dispatchers.IO) { prepareTransfer(chain, from, to, kind, amount) }
            } catch (e: ChainException) {
                // Without a sponsor the build error is the outcome; with one, the
                // sponsored paths below may still work, so keep the error for later.
                if (sp == null) throw e
                // Reported only if no payment option turns up.
                buildErr = e
            }
            var q: FeeQuote? = null
            if (sp != null) {
                // The var is copied to a val because a captured var cannot be smart-cast inside
                // the lambda.
                val spec = sp
                q = withContext(Dispatchers.IO) { prepareQuote(chain, spec, from, to, amount) }
            }
            var r: TronSponsor.RentOffer? = null
            if (sp != null) {
                // An unknown balance counts as zero here and blocks rent. Elsewhere an unknown
                // balance counts as covering the cost.
                val bal = loaded?.native?.signum() ?: 0
                if (chain.id != TronAdapter.id) {
                    sp = null // rent is offered only on TRON
                } else if (bal <= 0 || TronSponsor.isOwner(sp, from.address)) {
                    sp = null // no rent for the sponsor's owner or an empty native balance
                }
                if (sp != null) {
                    val spec = sp
                    r = withContext(Dispatchers.IO) { prepareRentQuote(spec, from, to, amount) }
                }
            }

            // USDT can pay only when the balance covers amount + fee.
            val usdtOk = q != null && (loaded?.usdt == null || loaded.usdt >= amount.add(q.total))
            // Only a null native balance skips the check. Otherwise native must be at least
            // trxNeeded.
            val rentOk = r != null && (loaded?.native == null || loaded.native >= r.trxNeeded)
            val feeNeeded =
                pt?.let {
                    // This is null when no tx was built. The !! below is reached only after pt !=
                    // null.
                    TxCodec.feeNeeded(
                        it.kind, it.amount, it.feeExpected, it.feeMax,
                        chain.id == TronAdapter.id,
                    )
                }
            // Native can pay when the needed fee fits the native balance (or the balance is unknown).
            val nativeOk =
                pt != null && !pt.feeCapTooLow && (loaded?.native == null || feeNeeded!! <= loaded.native)
            // A fee cap below baseline gets its own message; otherwise report the shortfall.
            if (kind == TxKind.NATIVE && pt != null && !nativeOk) {
                if (pt.feeCapTooLow) {
                    sendError = Txt.t(com.bratevan.wallet.R.string.send_fee_cap)
                } else {
                    // Non-null here because nativeOk is false while pt is set and feeCapTooLow is
                    // false. That only happens when native is known and feeNeeded exceeds it.
                    val nativeBal = loaded?.native!!
                    feeShort = FeeShort(chain.id, feeNeeded!!, nativeBal)
                    sendError =
                        Txt.t(
                            com.bratevan.wallet.R.string.send_fee_short,
                            chain.nativeSymbol,
                            Codec.formatUnits(feeNeeded, chain.nativeDecimals),
                            Codec.formatUnits(nativeBal, chain.nativeDecimals),
                        )
                }
                // Only native sends stop here. Token sends continue, so sponsored options can
                // still be offered.
                return
            }

            if (pt == null && q == null && r == null) {
                // No way to pay: surface the build error, if any.
                sendError = buildErr?.message
                return
            }

            // Without a built tx, confirm a placeholder with zero fees.
            val prepared = pt
                ?: PreparedTx(chain, kind, from.address, to.trim(), amount, BigInteger.ZERO, BigInteger.ZERO)
            // Whether this exact transfer was already signed.
            val dup = withContext(Dispatchers.IO) { PrepareDuplicateCheck(this@WalletViewModel, prepared, from)() }
            // Clears a notice left over from an earlier attempt.
            feeNotice = null
            // Pick the cheapest fee (in USD) among the options the balance covers.
            val costs = listOfNotNull(
                r?.takeIf { rentOk }?.let { "rent" to (nativeUsdt(chain, it.trxNeeded) ?: BigDecimal.ZERO) },
                q?.takeIf { usdtOk }?.let { "usdt" to BigDecimal(it.total, chain.usdtDecimals) },
                pt?.takeIf { nativeOk }?.let { "native" to (nativeUsdt(chain, it.feeExpected) ?: BigDecimal.valueOf(Long.MAX_VALUE)) },
            )
            // minByOrNull returns the first of equal minimums, so ties go to rent, then usdt, then
            // native. An empty list gives null, which leaves canUsdt and canRent false. A rent
            // price of null counts as zero and usually wins. A native price of null counts as
            // Long.MAX_VALUE, so native is picked only when it is the sole option. Example: rent
            // 0.50, usdt 1.20, native 0.80 picks "rent".
            val cheapest = costs.minByOrNull { it.second }?.first
            screen =
                Screen.Confirm(
                    home = send.home,
                    tx = prepared,
                    duplicate = dup,
                    recipient = info,
                    sponsor = q,
                    useSponsor = cheapest == "usdt",
                    nativeOk = nativeOk,
                    rent = r,
                    useRent = cheapest == "rent",
                    sponsorOk = usdtOk, rentOk = rentOk,
                    payable = pt != null && !pt.feeCapTooLow, // a real gas estimate exists
                    nativeFee = feeNeeded,
                    // Named only when more than one option is affordable.
                    autoSelect = if (costs.size > 1) cheapest else null,
                )
        } catch (e: ChainException) {
            sendError = e.message
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not shown as a send error. It must stay ahead
            // of the Throwable catch, which would otherwise swallow it.
            throw e
        } catch (e: Throwable) {
            // Surface an unexpected failure instead of leaving the spinner hanging.
            sendError = com.bratevan.wallet.i18n.Txt.t(com.bratevan.wallet.R.string.err_estimate_failed, e.javaClass.simpleName)
        } finally {
            // Runs on every path, including the early returns and cancellation, so the busy flag
            // always clears.
            sendBusy = false
        }
    }

    // ---- wallet import ----
    private suspend fun runImportWallet(privateKey: Boolean, input: String, password: String) {
        // The busy flag blocks a second import while one runs; the finally block clears it on every
        // exit path, cancellation included.
        try {
            // Let a running account discovery finish before the store is changed.
            discoveryJob?.join()
            // A failed check throws IllegalStateException, which shows the generic failure text.
            check(canImportWallet)
            val imported: Pair<WalletSecrets, Int> = if (privateKey) {
                val key = PrivateKeyInput.normalize(input) ?: throw IllegalArgumentException("invalid private key")
                val addrs = withContext(Dispatchers.Default) { WalletService.keyAddresses(key) }
                // Reject a key whose addresses already belong to an imported account.
                val known = accountAddrs.values.flatten().map { it.address.lowercase(Locale.ROOT) }.toSet()
                if (addrs.any { it.address.lowercase(Locale.ROOT) in known }) throw DuplicateWalletException()
                withContext(Dispatchers.IO) { importPrivateKey(this@WalletViewModel, key, password) }
            } else {
                val phrase = WalletService.normalize(input)
                withContext(Dispatchers.IO) { appendWalletSecrets(this@WalletViewModel, phrase, password) }
            }
            val (secrets, walletId) = imported
            loadAccounts(secrets)
            val account = accounts.first { it.walletId == walletId }
            currentAccount = account.index
            accountStore.current = account.index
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

    internal companion object {
        const val COLD_INTERVAL = 120_000L
        const val DISCOVERY_GAP = 2
        const val EXPECT_WINDOW = 600_000L
        const val IDLE_STOP = 180_000L
        const val MANUAL_DEBOUNCE = 3_000L
        const val POLL_MAX = 120_000L
        const val POLL_MIN = 30_000L
    }

    sealed interface UpdatePhase {
        data object Idle : UpdatePhase
        data object Checking : UpdatePhase
        data object UpToDate : UpdatePhase
        data object CheckFailed : UpdatePhase
        data class Downloading(val done: Long, val total: Long) : UpdatePhase
        data object Ready : UpdatePhase
        data class Failed(val reason: UpdateException.Reason) : UpdatePhase
    }

    data class RefreshOutcome(val changed: Boolean, val throttled: Boolean)

    data class Total(val value: BigDecimal, val complete: Boolean)
}
