package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.NetworkConfig
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SponsorException
import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.chain.TronSponsor
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.Credential
import com.bratevan.wallet.wallet.WalletService

import kotlin.jvm.internal.Ref

/** Checks the quote, signs the rent pair with the account's key and records it as unsent. */
internal fun signTronRent(
    signingAccount: Account?, quote: FeeQuote, spec: SponsorSpec, tx: PreparedTx,
    model: WalletViewModel, credential: Credential, net: NetworkConfig,
    savedId: Ref.ObjectRef<String?>,
): TronSponsor.RentSigned {
    // A missing account fails with the same error as an address mismatch.
    if (signingAccount == null) throw ChainException(Txt.t(R.string.err_address_mismatch))
    // Validate the sponsor quote against the transfer before signing.
    try {
        // Rewrapped as ChainException so the caller shows the message unchanged.
        TronSponsor.checkRent(quote, spec, tx.from, tx.to, tx.amount)
    } catch (e: SponsorException) {
        throw ChainException(Txt.t(R.string.sponsor_check_failed, e.message))
    }
    val key = WalletService.signingKey(model.vault.openWallets(credential), signingAccount, tx.chain)
    // The key must derive tx.from, ignoring case; otherwise another account would sign the pair.
    if (!tx.chain.coinType.deriveAddress(key).equals(tx.from, ignoreCase = true)) {
        throw ChainException(Txt.t(R.string.err_address_mismatch))
    }
    // Use the prepared fee limit when set, else a default ceiling.
    val feeLimit = if (tx.tronFeeLimit > 0) tx.tronFeeLimit else TronSponsor.FEE_LIMIT
    val signed = TronSponsor.signRent(model.client, net, spec, quote, key, feeLimit)
    // Record the signed pair before it is submitted.
    model.sentStore.addUnsentSponsored(
        tx, signed.mainId, TronSponsor.encodeRentRaw(quote, signed),
        quote.total,
    )
    // Set only after the record is stored, so the caller's recovery runs only for pairs actually
    // recorded.
    savedId.element = signed.mainId
    return signed
}
