package com.bratevan.wallet.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bratevan.wallet.BuildConfig
import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.NetworkUncertainException
import com.bratevan.wallet.chain.SignedTx
import com.bratevan.wallet.chain.SponsoredTransfer
import com.bratevan.wallet.chain.TronAdapter
import com.bratevan.wallet.chain.TronSponsor
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.net.ProxyClient
import com.bratevan.wallet.update.UpdateException
import com.bratevan.wallet.update.UpdateInfo
import com.bratevan.wallet.update.UpdateManifest
import com.bratevan.wallet.update.Updater
import com.bratevan.wallet.wallet.ChainAddress
import com.bratevan.wallet.wallet.Credential
import com.bratevan.wallet.wallet.SentLog
import com.bratevan.wallet.wallet.SentTxStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class WalletViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val sentStore = SentTxStore(app)

    /**
     * installId() reads settings, so settings must stay declared above this client or it would
     * still be null during construction.
     */
    private val client = ProxyClient(
        baseUrl = BuildConfig.PROXY_URL,
        keys = RelayKeys(
            installId = installId(),
            tronKey = BuildConfig.RELAY_TRON_KEY,
            hmacKey = BuildConfig.RELAY_HMAC_KEY,
        ),
    )

    private val accountAddrs = SnapshotStateMap<Int, List<ChainAddress>>()
    private val pool = HashMap<Pair<Int, Int>, List<ChainAddress>>()

    private val balances = SnapshotStateMap<String, BalanceState>()

    private var balanceJob: Job? = null
    private var historyJob: Job? = null
    private var discoveryJob: Job? = null

    private var pollJob: Job? = null

    /**
     * Settles saved uncertain sends for this chain and sender in order. Returns the first entry it
     * cannot settle yet, leaving later entries for a later pass, or null once none is left.
     */
    private fun pendingUnknown(chain: ChainAdapter, from: String): SentLog.Entry? {
        val network = chain.network.proxyPath
        val tron = chain.id == TronAdapter.id
        val scope = chain.id
        for (t in sentStore.uncertain(scope, network, from)) {
            // A saved sponsored rent: resubmit both of its legs as they were signed.
            val rent = TronSponsor.decodeRentRaw(t.raw)
            if (rent != null) {
                try {
                    TronSponsor.submitRent(client, rent.quote, rent.payTx, rent.mainTx)
                    sentStore.markSent(scope, network, t.txid); continue
                } catch (e: NetworkUncertainException) {
                    // In flight.
                } catch (e: ChainException) {
                    // Rejected: settle it by whether the chain knows the txid.
                    val onchain = runCatching { chain.isKnown(client, t.txid) }
                        .getOrNull()
                    // Null means the lookup itself failed, so the entry stays unresolved and
                    // scanning stops here.
                    if (onchain == null) return t
                    if (onchain) sentStore.markSent(scope, network, t.txid)
                    else sentStore.remove(scope, network, t.txid)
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
                    sentStore.markSent(scope, network, t.txid); continue
                } catch (e: NetworkUncertainException) {
                    // In flight.
                } catch (e: ChainException) {
                    // Rejected: settle it by whether the chain knows the txid.
                    val onchain = runCatching { chain.isKnown(client, t.txid) }
                        .getOrNull()
                    if (onchain == null) return t
                    if (onchain) sentStore.markSent(scope, network, t.txid)
                    else sentStore.remove(scope, network, t.txid)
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
                        sentStore.remove(scope, network, t.txid)
                    } else {
                        sentStore.markSubmitted(scope, network, t.txid, sid)
                    }
                } catch (e: NetworkUncertainException) {
                    // In flight: stay unresolved so the next send retries.
                    return t
                } catch (e: ChainException) {
                    // Definitively rejected: drop it.
                    sentStore.remove(scope, network, t.txid)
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
                SentLog.Resolution.ON_CHAIN -> sentStore.markSent(scope, network, t.txid)
                SentLog.Resolution.NEVER_SENT -> sentStore.remove(scope, network, t.txid)
                SentLog.Resolution.UNKNOWN -> {
                    // Not decided yet: if the exact bytes are held and replaying
                    // them is still allowed, rebroadcast them.
                    val raw = t.raw
                    if (raw != null && SentLog.canRebroadcast(t, tron, now)) {
                        try {
                            chain.broadcast(client, SignedTx(raw, t.txid, t.expires))
                            sentStore.markSent(scope, network, t.txid)
                        } catch (e: NetworkUncertainException) {
                            // Still in flight: stay unresolved so a later
                            // refresh can try again.
                            return t
                        } catch (e: ChainException) {
                            // Definitively not accepted: no longer worth
                            // holding on to.
                            sentStore.remove(scope, network, t.txid)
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
        setHistoryBusy(true)
        setHistoryErrors(emptyList())

        historyJob = viewModelScope.launch {
            // Fetch each chain in parallel and show results as they arrive. A chain's failure is
            // only reported when it has no transactions.
            val records = ConcurrentHashMap<Int, List<ChainRecord>>()
            val errors = ConcurrentHashMap<Int, Throwable>()
            addresses.forEach { ref ->
                launch {
                    try {
                        records[ref.chainIndex] = Chains.all[ref.chainIndex]
                            .history(client, ref.address)
                    } catch (e: Exception) {
                        errors[ref.chainIndex] = e
                    }
                }
            }
            val seenErrors = HashSet<ChainKey>()
            val reported = ArrayList<String>()
            while (isActive) {
                setHistory(
                    addresses.flatMap { o -> records[o.chainIndex].orEmpty() }
                        .sortedByDescending { it.time },
                )
                addresses.forEach { ref ->
                    val e = errors[ref.chainIndex]
                    // An error is reported only if that chain produced no records. seenErrors
                    // keeps it from being added again on later passes.
                    if (e != null && !records.containsKey(ref.chainIndex)
                        && seenErrors.add(ChainKey(ref))
                    ) reported.add("${ref.displayName}: ${describeError(e)}")
                }
                // Each chain ends with either records or an error, so the loop stops once every
                // address has one. Until then it redraws every 100 ms, so partial results show
                // early.
                if (records.size + errors.size >= addresses.size) break
                delay(100)
            }
            setHistoryErrors(reported)
            setHistoryBusy(false)
        }
    }

    fun viewMnemonic(home: Screen.Home, cred: Credential) {
        viewModelScope.launch {
            // A null result leaves the current screen as it is.
            val words = vault.mnemonic(cred) ?: return@launch
            screen = Screen.Mnemonic(words, home)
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
        setHistory(null)
        accountAddrs.clear()
        pool.clear()
        discoveryJob?.cancel()
        viewModelScope.launch {
            vault.wipe()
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

    private val updater = Updater(app)
    val versionName = appVersion(app)
    private var lastUpdateCheck = 0L
    private var updateJob: Job? = null
    private val updateState = mutableStateOf<UpdateInfo?>(null)
    private val updatePhaseState = mutableStateOf<UpdatePhase?>(null)
    private val updateDialogState = mutableStateOf(false)

    var update: UpdateInfo?
        get() = updateState.value
        private set(value) { updateState.value = value }

    var updatePhase: UpdatePhase?
        get() = updatePhaseState.value
        private set(value) { updatePhaseState.value = value }

    var updateDialog: Boolean
        get() = updateDialogState.value
        set(value) { updateDialogState.value = value }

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
        updateJob = viewModelScope.launch {
            try {
                val info = updater.check(versionName)
                update = info
                updatePhase = if (info != null) UpdatePhase.Ready else UpdatePhase.UpToDate
            } catch (e: UpdateException) {
                if (manual) updatePhase = UpdatePhase.CheckFailed
            }
        }
    }

    fun downloadUpdate() {
        val info = update ?: return
        if (updateJob?.isActive == true) return
        // Set before launching so the UI shows 0 of info.size at once.
        updatePhase = UpdatePhase.Downloading(0, info.size)
        updateJob = viewModelScope.launch {
            try {
                updater.download(info) { done, total ->
                    updatePhase = UpdatePhase.Downloading(done, total)
                }
                updatePhase = UpdatePhase.Ready
            } catch (e: UpdateException) {
                updatePhase = UpdatePhase.Failed(e.reason)
            }
        }
    }

    fun canInstallUpdate(): Boolean = updater.canInstall()

    fun installPermissionIntent(): Intent = updater.permissionIntent()

    /**
     * Null when there is no update or its download is not present.
     */
    fun installIntent(): Intent? = update?.let { updater.downloaded(it)?.let(updater::installIntent) }

    fun updateNotes(info: UpdateInfo): String =
        UpdateManifest.notesFor(info, Locale.getDefault().language)

    private companion object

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
