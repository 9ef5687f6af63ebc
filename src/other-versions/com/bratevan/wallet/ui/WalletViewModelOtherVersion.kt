package com.bratevan.wallet.ui

// OUT OF THE BUILD. Bodies that stood in WalletViewModel and its side files but belong to
// another version of the app (single-wallet vault, `chain.adapter`, `TronSender`, `Sync`,
// `RelayKeys`, `vault.mnemonic`, `repo`). WalletViewModel.kt runs this version's helpers in their
// place; each block names the member it came from. Kept only as a record; nothing calls it.

import android.app.Application
import com.bratevan.wallet.BuildConfig
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.TronSponsor
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.net.ProxyClient
import com.bratevan.wallet.wallet.Credential
import com.bratevan.wallet.wallet.WalletService
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** WalletViewModel `updatePolling`: a fixed 30 s loop (this version: PollBalances.kt). */
private fun WalletViewModel.otherUpdatePollingLoop() {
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
}

/** WalletViewModel `runRefresh` (this version: RunRefresh.kt). */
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

/** WalletViewModel `transactionStatus` (this version: TxStatusFetch.kt). */
    suspend fun transactionStatus(entry: ChainRecord): TxStatus = withContext(Dispatchers.IO) {
        // No confirmation count means Pending.
        entry.chain.adapter.confirmations(entry.txid)?.let { TxStatus.Confirmed(it) } ?: TxStatus.Pending
    }

/** WalletViewModel `openFeeHelp`, the fetch (this version: FeeHelpBlock.kt). */
private fun WalletViewModel.otherFeeHelpFetch(chainId: String) {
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

/** WalletViewModel `confirmTronRent`, the send (this version: ConfirmTronRent.kt). */
private fun WalletViewModel.otherConfirmTronRent(c: Screen.Confirm, cred: Credential) {
        var signed: TronSponsor.Signed? = null // shared with the coroutine below
        sendJob = viewModelScope.launch {
            val out = withContext(Dispatchers.IO) {
                runCatching {
                    // Falls back to account index 0 when no matching address or account is found.
                    val s = client.trxTransfer(acc?.index ?: 0, cred, tx,
                        monitor = TronSender.walletClient(net)).sponsor
                        ?: error(Txt.t(R.string.proxy_unreachable))
                    signed = s
                    TronSponsor.submit(client, quote, s.feeTx, s.mainTx)
                }
            }
            // signed is assigned before submit runs, so it is non-null whenever the block
            // succeeds.
            out.onSuccess { first -> pollTronSponsored(tx, quote, signed!!, first) }
            out.exceptionOrNull()?.let { e ->
                sendBusy = false
                sendError = e.message
            }
        }
}

/** WalletViewModel `pollStatus`, the recorded-outcome check (this version: PollStatusKnown.kt). */
private suspend fun WalletViewModel.otherKnownAlready(prepared: PreparedTx, signed: SignedTx) =
                    withContext(Dispatchers.IO) { Sync.isResolved(getApplication<Application>(), prepared, signed.txid) }

/** WalletViewModel `client`: relay keys from BuildConfig fields this build does not have. */
private class OtherClient(app: Application) {
    private val client = ProxyClient(
        baseUrl = BuildConfig.PROXY_URL,
        keys = RelayKeys(
            installId = installId(),
            tronKey = BuildConfig.RELAY_TRON_KEY,
            hmacKey = BuildConfig.RELAY_HMAC_KEY,
        ),
    )
}

/** WalletViewModel `loadAllHistory`, the load (this version: LoadAllHistory.kt). */
private fun WalletViewModel.otherLoadAllHistory(addresses: List<ChainAddress>) {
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

/** WalletViewModel `viewMnemonic` (this version: the member, per account). */
private fun WalletViewModel.otherViewMnemonic(home: Screen.Home, cred: Credential) {
        viewModelScope.launch {
            // A null result leaves the current screen as it is.
            val words = vault.mnemonic(cred) ?: return@launch
            screen = Screen.Mnemonic(words, home)
        }
}

/** ViewMnemonicAction.kt: the root phrase only (this version: the member, per account). */
/** Re-open the vault to show the backup phrase; if decrypting fails the screen stays as it is. */
suspend fun WalletViewModel.viewMnemonic(home: Screen.Home, cred: Credential) {
    // A wrong credential and any other failure alike give null; no error is shown.
    val mnemonic = runCatching { withContext(Dispatchers.IO) { vault.open(cred) } }.getOrNull() ?: return
    setScreen(Screen.ViewMnemonic(home, mnemonic.split(" ")))
}

/** WalletViewModel `wipe`, the vault step (this version: WipeVault.kt). */
private fun WalletViewModel.otherWipe() {
        viewModelScope.launch {
            vault.wipe()
        }
}

/** WalletViewModel `checkUpdate`, the check (this version: RunUpdateCheck.kt). */
private fun WalletViewModel.otherCheckUpdate(manual: Boolean) {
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

/** WalletViewModel `downloadUpdate`, the download (this version: DownloadUpdate.kt). */
private fun WalletViewModel.otherDownloadUpdate(info: UpdateInfo) {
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

/** WalletViewModelImportWallet.kt: its own guard, scope and store calls (this version: the member `runImportWallet`). */
private fun WalletViewModel.otherImportWallet(privateKey: Boolean, input: String, password: String, key: String, phrase: String) {
    if (importWalletBusy) return
    importWalletBusy = true; importWalletError = null
    val job = CoroutineScope(Dispatchers.Main).launch {
            val walletCount = withContext(Dispatchers.IO) { accountStore.walletCount() }
            // At most 50 wallets. A failed check throws IllegalStateException, which shows the
            // generic failure text.
            check(walletCount < 50)
            val imported = if (privateKey) {
                withContext(Dispatchers.IO) { WalletService.importPrivateKey(accountStore, key, password) }
            } else {
                withContext(Dispatchers.Default) { WalletService.validateMnemonic(phrase) }
                withContext(Dispatchers.IO) { WalletService.importMnemonic(accountStore, phrase, password) }
            }
    }
    importWalletJob = job
}

/** SponsoredConfirmFlow.kt, the signing step (this version: SignSponsored.kt). */
private fun WalletViewModel.otherSponsoredSend(tx: PreparedTx, quote: FeeQuote, opHash: Ref.ObjectRef<String?>, account: Account, config: NetworkConfig, spec: SponsorSpec, credential: Credential) {
            // The record is tracked before sending, so every later path can remove or mark it by
            // its id.
            val built = sentStore.track(account, tx.chain)
            val res = SponsoredTransfer(config.proxyUrl).send(
                h = built.hash, walletAddress = account.evmAddress,
                spec = spec, quote = quote,
                signHash = credential::signEthHashHex,
                cancelHash = opHash::element,
            )
            Pair(res, built.id)
}
