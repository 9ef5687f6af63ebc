package com.bratevan.wallet.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.TronSponsor
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.net.ProxyClient
import com.bratevan.wallet.wallet.Credential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WalletViewModel(app: Application, val client: ProxyClient) : AndroidViewModel(app) {

    private var sendJob: Job? = null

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

    /**
     * Waits for the sponsored main-tx; a resubmission sends the same signed pair again.
     */
    suspend fun pollTronSponsored(
        tx: PreparedTx, q: FeeQuote, signed: TronSponsor.Signed, first: TronSponsor.Result,
    ) {
        // Each resubmission sends the already signed pair and never signs again.
        pollTronResult(tx, signed.mainId, first) { TronSponsor.submit(client, q, signed.feeTx, signed.mainTx) }
    }
}
