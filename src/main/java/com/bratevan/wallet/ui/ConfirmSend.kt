/*
 * Signs a prepared transaction on the IO dispatcher, but only after checking that the key derives
 * the prepared sender address. It then files the transaction as unsent, broadcasts it, and
 * switches to the result screen and status polling. The caller's saved reference receives the
 * signed transaction before broadcast, so the failure path can retry with it. The busy flag is
 * cleared on every exit.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.NetworkUncertainException
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SignedTx
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.Credential
import com.bratevan.wallet.wallet.WalletService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

/** Confirm → sign → broadcast. */
internal suspend fun WalletViewModel.runConfirmSend(
    c: Screen.Confirm, p: PreparedTx, saved: Ref.ObjectRef<SignedTx?>,
    signingAccount: Account?, cred: Credential,
) {
    try {
        val signed = withContext(Dispatchers.IO) {
            // A missing signing account is reported with the same address-mismatch error as a key
            // mismatch.
            val acct = signingAccount
                ?: throw ChainException(Txt.t(R.string.err_address_mismatch))
            val wallets = vault.openWallets(cred)
            val key = WalletService.signingKey(wallets, acct, p.chain)
            // Addresses are compared ignoring case, and a mismatch stops before anything is
            // signed.
            if (!p.chain.coinType.deriveAddress(key).equals(p.from, true))
                throw ChainException(Txt.t(R.string.err_address_mismatch))
            val tx = p.chain.sign(client, p, key)
            // Filing and publishing happen before broadcast, so a broadcast that throws still
            // leaves a signed copy to retry.
            sentStore.addUnsent(p, tx)
            saved.element = tx
            tx
        }
        // A NetworkUncertainException on broadcast means the tx may still have reached the network.
        var mayHaveBeenSent = true
        try {
            withContext(Dispatchers.IO) { broadcastSigned(p, signed) }
            // Only a normal return clears the flag; any other exception skips to the outer catch.
            mayHaveBeenSent = false
        } catch (e: NetworkUncertainException) {
        }
        txStatus = TxStatus.Pending
        screen = Screen.TxResult(c.home, p, signed.txid, mayHaveBeenSent)
        sendBusy = false
        history = null
        pollStatus(p, signed, mayHaveBeenSent)
    } catch (ce: CancellationException) {
        // Rethrow cancellation untouched rather than reporting it as a send error.
        throw ce
    } catch (e: Throwable) {
        // Only ChainException messages are shown as they are; any other failure shows the generic
        // text with its class simple name.
        val msg = (e as? ChainException)?.message
            ?: Txt.t(R.string.err_send_failed, e.javaClass.simpleName)
        // If the tx was signed, make a best-effort retry with it; its outcome is ignored.
        saved.element?.let {
            try { withContext(Dispatchers.IO) { broadcastSigned(p, it) } }
            catch (ignored: Throwable) { /* best-effort; the error below is what matters */ }
        }
        submitted = null
        sendError = msg
    } finally {
        sendBusy = false
    }
}
