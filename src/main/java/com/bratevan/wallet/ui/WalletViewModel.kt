package com.bratevan.wallet.ui

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.PriceCodec
import com.bratevan.wallet.chain.Prices
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.chain.USE_TESTNET
import com.bratevan.wallet.i18n.Lang
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.net.ProxyClient
import com.bratevan.wallet.ui.theme.ThemeMode
import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.AccountList
import com.bratevan.wallet.wallet.AccountStore
import com.bratevan.wallet.wallet.AppLock
import com.bratevan.wallet.wallet.ChainAddress
import com.bratevan.wallet.wallet.MnemonicVault
import com.bratevan.wallet.wallet.SentTxStore
import com.bratevan.wallet.wallet.WalletKind
import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WalletViewModel(app: Application) : AndroidViewModel(app) {

    private val vault = MnemonicVault(app)
    private val lock = AppLock(app)
    private val sentStore = SentTxStore(app)
    private val accountStore = AccountStore(app)
    private val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val client = ProxyClient(
        userAgent = "BRATEVAN-Android/${appVersion(app)}",
        installId = installId(),
    )
    var screen by mutableStateOf<Screen>(Screen.Loading)
        private set

    private var backgroundAt = 0L
    var themeMode by mutableStateOf(
        runCatching { ThemeMode.valueOf(settings.getString("theme", "SYSTEM")!!) }
            .getOrDefault(ThemeMode.SYSTEM)
    )
        private set
    var language by mutableStateOf(Lang.saved(app))
        private set
    var accounts by mutableStateOf(accountStore.list())
        private set

    var currentAccount by mutableIntStateOf(accountStore.current)
        private set
    var walletKinds by mutableStateOf<Map<Int, WalletKind>>(mapOf(0 to WalletKind.MNEMONIC))
        private set
    /** account index → its derived addresses */
    private val accountAddrs = androidx.compose.runtime.mutableStateMapOf<Int, List<ChainAddress>>()
    /** Derived addresses kept outside snapshot state. */
    private val pool = HashMap<Pair<Int, Int>, List<ChainAddress>>()
    /** Message for the last failed account operation, null when none. */
    var accountError by mutableStateOf<String?>(null)
        private set

    var homeTab by mutableIntStateOf(0)

    var historyFilter by mutableStateOf("*")



    var hideBalance by mutableStateOf(settings.getBoolean("hideBalance", false))
        private set



    val balances = androidx.compose.runtime.mutableStateMapOf<String, BalanceState>()

    var updating by mutableStateOf(false)
        private set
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
        private set
    var sendBusy by mutableStateOf(false)
        private set
    var sendError by mutableStateOf<String?>(null)
        private set
    /** status of the last broadcast transaction */
    var txStatus by mutableStateOf<TxStatus>(TxStatus.Pending)
        private set
    var history by mutableStateOf<List<ChainRecord>?>(null)
        private set

    var historyErrors by mutableStateOf<List<String>>(emptyList())
        private set
    var historyBusy by mutableStateOf(false)
        private set

    init {
        viewModelScope.launch { }
    }

    var zhMnemonic by mutableStateOf(false)
        set

    var importWalletBusy by mutableStateOf(false)
        private set
    var importWalletError by mutableStateOf<String?>(null)
        private set
    /** last check time per key, in SystemClock.elapsedRealtime */
    private val lastChecked = HashMap<String, Long>()

    /** true while the app is in the foreground */
    private var inForeground = true
    /** true while a wallet surface is visible */
    private var walletVisible = false
    /** expectation deadlines, in SystemClock.elapsedRealtime */
    private val expectingUntil = HashMap<String, Long>()
    private var pollJob: Job? = null
    private var balanceJob: Job? = null
    private var discoveryJob: Job? = null
    private var historyJob: Job? = null
    private var otherJob: Job? = null
    private var sendJob: Job? = null
    private var updateJob: Job? = null
    private var lastRefreshAt = 0L
    private var lastUpdateCheck = 0L
    private var pricesFetchedAt = 0L
    /** elapsedRealtime of the last user interaction */
    private var lastInteraction = android.os.SystemClock.elapsedRealtime()
    var feeShort by mutableStateOf<String?>(null)
        private set

    /** chain → native balance */
    private val otherNative = androidx.compose.runtime.mutableStateMapOf<Int, java.math.BigInteger?>()
    var otherNativeDone by mutableStateOf(false)
        private set
    var maxBusy by mutableStateOf(false)
        private set
    var submitted by mutableStateOf<Submitted?>(null)
        private set
    var quoteBusy by mutableStateOf(false)
        private set
    var feeNotice by mutableStateOf<String?>(null)
        private set

    private val aaPrefs by lazy { getApplication<Application>().getSharedPreferences("aa", Context.MODE_PRIVATE) }

    /** The installed app version. */
    private val versionName: String = appVersion(app)
    private val updater = com.bratevan.wallet.update.Updater(
        app,
        "https://download.app-updates.example/android/mainnet.json",
    )
    var update by mutableStateOf<com.bratevan.wallet.update.UpdateInfo?>(null)
        private set
    var updatePhase by mutableStateOf<UpdatePhase>(UpdatePhase.Idle)
        private set
    var updateDialog by mutableStateOf(false)
        private set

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
        get() = walletKinds.size < 20 && accounts.size < 50

    val current: Account
        get() = accounts.firstOrNull { it.index == currentAccount } ?: accounts.first()

    fun toggleHideBalance() {
        hideBalance = !hideBalance
        settings.edit().putBoolean("hideBalance", hideBalance).apply()
    }

    /** Fetches prices at most once a minute unless forced; a failed fetch keeps the old ones. */
    private suspend fun refreshPrices(force: Boolean = false) {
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

    private companion object {
        const val COLD_INTERVAL = 120_000L
        const val DISCOVERY_GAP = 2
        const val EXPECT_WINDOW = 600_000L
        const val IDLE_STOP = 180_000L
        const val MANUAL_DEBOUNCE = 3_000L
        const val POLL_MAX = 120_000L
        const val POLL_MIN = 30_000L
    }

}
