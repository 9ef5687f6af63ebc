package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.NetworkConfig
import com.bratevan.wallet.chain.NetworkUncertainException
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.chain.TronSponsor
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.Credential

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * TRON resource rent: signs the pay/main pair, records it in the sent store,
 * submits it and hands the outcome to the shared pending poll via
 * model.pollTronResult. On failure, a pair that was already recorded is passed
 * to the recovery step before the error is shown.
 */
internal suspend fun runConfirmTronRent(
    model: WalletViewModel, confirm: Screen.Confirm, tx: PreparedTx,
    quote: FeeQuote, savedId: Ref.ObjectRef<String?>,
    signingAccount: Account?, spec: SponsorSpec, credential: Credential, net: NetworkConfig,
) {
    var signed: TronSponsor.RentSigned? = null
    var result: TronSponsor.Result? = null

    try {
        // Sign and record the pair off the main thread.
        signed = withContext(Dispatchers.IO) {
            signTronRent(signingAccount, quote, spec, tx, model, credential, net, savedId)
        }

        // An uncertain network outcome leaves the result unknown (null).
        result = try {
            // Only NetworkUncertainException maps to null; any other submit failure goes to the
            // outer catch.
            withContext(Dispatchers.IO) { submitTronRent(model, quote, checkNotNull(signed)) }
        } catch (_: NetworkUncertainException) {
            null
        }

        if (result != null) {
            // Confirmation runs only when the submit outcome is known.
            withContext(Dispatchers.IO) { model.markTronRentSent(tx, net, checkNotNull(signed)) }
        }

        model.txStatus = TxStatus.Pending
        // The result screen and the poll both key on the main transaction's id.
        val mainId = checkNotNull(signed).mainId
        model.screen = Screen.TxResult(confirm.home, tx, mainId, result == null, ready = true,
            feeTotal = quote.total)
        model.sendBusy = false
        model.history = null

        // The lambda resubmits the same signed pair, so a retry reuses the recorded transactions
        // instead of signing again.
        model.pollTronResult(tx, mainId, result) { TronSponsor.submitRent(model.client, quote, checkNotNull(signed).payTx, checkNotNull(signed).mainTx) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // A pair recorded before the failure goes through the recovery step; its own failure is ignored.
        savedId.element?.let { id ->
            runCatching { withContext(Dispatchers.IO) { model.removeTronRentSent(tx, net, id) } }
        }
        model.submitted = null
        model.sendError = if (e is ChainException) e.message
        else Txt.t(R.string.err_send_failed, e.javaClass.simpleName)
    } finally {
        model.sendBusy = false
    }
}
