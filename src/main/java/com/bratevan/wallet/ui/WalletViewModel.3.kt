package com.bratevan.wallet.ui

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.AddressSafety
import com.bratevan.wallet.chain.Balances
import com.bratevan.wallet.chain.Codec
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.AccountList
import com.bratevan.wallet.wallet.AccountStore
import com.bratevan.wallet.wallet.ChainAddress
import com.bratevan.wallet.wallet.SentTxStore
import com.bratevan.wallet.wallet.WalletKind
import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WalletViewModel(application: Application) : AndroidViewModel(application) {

    private companion object

    val accountStore = AccountStore(application)
    val sentStore = SentTxStore(application)
    val accountAddrs = mutableStateMapOf<Int, List<ChainAddress>>() // index -> tilin osoitteet
    internal val pool = HashMap<Pair<Int, Int>, List<ChainAddress>>() // (walletId, index) -> osoitteet
    var discoveryJob: kotlinx.coroutines.Job? = null
    private val balances = mutableStateMapOf<String, BalanceState>()
    private var valueNativeCoins = false // kokonaisarvo oletuksena pelkkä USDT
    internal var balanceJob: kotlinx.coroutines.Job? = null
    private var sendJob: kotlinx.coroutines.Job? = null
    internal var lastRefreshAt = 0L // manuaalisen päivityksen throttle

    // Ketju -> hetki, johon asti saapuvaa siirtoa odotetaan (pitää ketjun kuumana).
    private val expectingUntil = HashMap<String, Long>()
    private var pollJob: kotlinx.coroutines.Job? = null
    private var walletVisible = false
    private var inForeground = false
    var lastInteraction = 0L

    var feeShort by mutableStateOf<FeeShort?>(null) internal set
    private var otherJob: kotlinx.coroutines.Job? = null
    val otherNative = mutableStateMapOf<Int, BigInteger>()
    var otherNativeDone by mutableStateOf(true) internal set

    // ===== Tilit =====

    fun addAccount(walletId: Int) {
        accountError = null
        if (!canAddAccount(walletId)) {
            // Only mnemonic wallets show the limit of 50. Other kinds return silently.
            if (walletKinds[walletId] == WalletKind.MNEMONIC) accountError = Txt.t(R.string.account_limit, 50)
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
        accountError = Txt.t(R.string.account_limit, 50)
    }

    internal fun discoverAccounts(walletId: Int) {
        val previous = discoveryJob
        discoveryJob = viewModelScope.launch {
            // The new job waits until the previous discovery has finished cancelling, so two never
            // overlap.
            previous?.cancelAndJoin()
        }
    }

    fun updateAccount(a: Account) {
        // Trimmed and cut to 20 characters. A blank name is stored as null.
        val name = a.name?.trim()?.take(20)?.takeIf { it.isNotEmpty() }
        accountStore.update(a.copy(name = name))
        accounts = accountStore.list()
    }

    // ===== Saldot =====

    fun refreshBalances(addresses: List<ChainAddress>, manual: Boolean = false) {
        // A manual refresh within 3 s of the last visible one is dropped, unless a refresh is
        // still running, which is then cancelled and restarted.
        if (manual && SystemClock.elapsedRealtime() - lastRefreshAt < 3000L && balanceJob?.isActive != true) return
        balanceJob?.cancel()
        balanceJob = viewModelScope.launch { runRefresh(addresses, true) }
    }

    fun pullRefresh(addresses: List<ChainAddress>) {
        pulling = true
        // The same 3 s throttle applies. The flag is cleared from a launched coroutine, not
        // inline, so it is set and cleared in separate steps.
        if (SystemClock.elapsedRealtime() - lastRefreshAt < 3000L && balanceJob?.isActive != true) {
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
        val wasIdle = now - lastInteraction > 180000L
        lastInteraction = now
        if (wasIdle) updatePolling()
    }

    fun expectIncoming(chainId: String) {
        // 600000 ms keeps the chain hot for 10 minutes.
        expectingUntil[chainId] = SystemClock.elapsedRealtime() + 600000L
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
            SystemClock.elapsedRealtime() - lastInteraction <= 180000L
        ) {
            // Keeps a single poll loop. A second call while it runs changes nothing.
            if (pollJob?.isActive == true) return
            pollJob = viewModelScope.launch {
                while (isActive) {
                    // The delay comes first, so the first poll runs 30 s after start.
                    delay(30_000L)
                    // The screen can change while the loop runs. Off Home, the pass is skipped and
                    // the loop waits again.
                    val home = screen as? Screen.Home ?: continue
                    val hot = home.addresses.filter { isHot(it) }
                    if (hot.isNotEmpty()) runRefresh(hot, false)
                }
            }
            return
        }
        pollJob?.cancel()
        pollJob = null
    }

    internal suspend fun runRefresh(targets: List<ChainAddress>, visible: Boolean): RefreshOutcome = coroutineScope {
        val results = targets.map { a -> async { a.chain.id to a.chain.adapter.balances(a.address) } }.awaitAll()
        for ((chainId, result) in results) {
            val previous = balances[chainId]
            // A failed fetch keeps the last successful balance, carried through any number of
            // failures in a row; it is null only if this chain never loaded.
            balances[chainId] = result.fold(
                { BalanceState.Loaded(it) },
                { BalanceState.Failed(previous as? BalanceState.Loaded ?: (previous as? BalanceState.Failed)?.last) }
            )
        }
        // Only visible refreshes reset the manual throttle; background polls pass false and never
        // block a user refresh.
        if (visible) lastRefreshAt = SystemClock.elapsedRealtime()
        RefreshOutcome(results.count { it.second.isFailure })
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
        // No confirmation count means Pending.
        entry.chain.adapter.confirmations(entry.txid)?.let { TxStatus.Confirmed(it) } ?: TxStatus.Pending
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
        otherJob = viewModelScope.launch {
            // Every account with an address on this chain is queried.
            val others = accounts.mapNotNull { acc ->
                accountAddrs[acc.index]?.firstOrNull { it.chain.id == chainId }?.let { acc.index to it }
            }
            others.map { (index, a) -> async { index to a.chain.adapter.balances(a.address).getOrNull()?.native } }
                .awaitAll()
                .forEach { (index, native) -> if (native != null && native.signum() > 0) otherNative[index] = native }
            otherNativeDone = true
        }
    }

}
