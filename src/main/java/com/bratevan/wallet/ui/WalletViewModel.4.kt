package com.bratevan.wallet.ui

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.Chains
import com.bratevan.wallet.chain.Codec
import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.chain.SponsoredTransfer
import com.bratevan.wallet.chain.TronAdapter
import com.bratevan.wallet.chain.TronSponsor
import com.bratevan.wallet.chain.TxCodec
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.net.ProxyClient
import com.bratevan.wallet.wallet.ChainAddress
import com.bratevan.wallet.wallet.Credential
import com.bratevan.wallet.wallet.SentTxStore
import java.math.BigInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WalletViewModel(app: Application) : AndroidViewModel(app) {

    private var sendJob: Job? = null
    private val client = ProxyClient()
    private val sentStore: SentTxStore = SentTxStore(app)
    private val accountAddrs: SnapshotStateMap<Int, List<ChainAddress>> = mutableStateMapOf()

    // --- State ---

    private var maxBusyState = mutableStateOf(false)
    var maxBusy: Boolean
        get() = maxBusyState.value
        private set(value) { maxBusyState.value = value }

    private var submittedState = mutableStateOf<PreparedTx?>(null)
    private var submitted: PreparedTx?
        get() = submittedState.value
        private set(value) { submittedState.value = value }

    private var quoteBusyState = mutableStateOf(false)
    var quoteBusy: Boolean
        get() = quoteBusyState.value
        private set(value) { quoteBusyState.value = value }

    private var feeNoticeState = mutableStateOf<String?>(null)
    var feeNotice: String?
        get() = feeNoticeState.value
        private set(value) { feeNoticeState.value = value }

    // "Sponsored before" markers, keyed by chain|proxy|address.
    private val aaPrefs by lazy { app.getSharedPreferences("aa", android.content.Context.MODE_PRIVATE) }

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
            runPrepare(chain, this@WalletViewModel, kind, from, b, amount, to, s, info)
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
            runMaxNative(chain, balance, this@WalletViewModel, onAmount, s, to)
        }
    }

    /** Was the same transfer (kind, amount, recipient) sent from this address in the last ten minutes? */
    private fun isRecentDuplicate(tx: PreparedTx, account: Int): Boolean {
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
        sendJob = viewModelScope.launch { runConfirmSend(this@WalletViewModel, c, tx, snapshot, cred) }
    }

    /** Fee quote from the Tron sponsor or the EVM sponsored transfer. */
    private fun sponsorQuote(chain: ChainAdapter, spec: SponsorSpec, from: String, to: String, amount: BigInteger): FeeQuote =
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
    fun requoteRent(c: Screen.Confirm, onDone: (Screen.Confirm) -> Unit) {
        val spec = c.tx.chain.network.sponsor ?: return
        // requote and requoteRent share quoteBusy, so only one quote of either kind runs at a
        // time.
        if (quoteBusy) return
        quoteBusy = true
        viewModelScope.launch {
            runRequoteRent(this@WalletViewModel, c, onDone, spec)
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
    fun requote(c: Screen.Confirm, silent: Boolean = false, onDone: (Screen.Confirm) -> Unit = {}) {
        val spec = c.tx.chain.network.sponsor ?: return
        if (quoteBusy) return
        quoteBusy = true
        // A silent re-quote leaves any shown error in place.
        if (!silent) sendError = null
        viewModelScope.launch {
            runRequote(this@WalletViewModel, c, onDone, spec)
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

    private fun markSponsoredUsed(chain: ChainAdapter, address: String) {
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
            runConfirmSponsored(this@WalletViewModel, c, tx, cached, snapshot, network, spec, cred)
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
            runConfirmTronSponsored(this@WalletViewModel, c, tx, cached, snapshot, spec, cred, network)
        }
    }

}
