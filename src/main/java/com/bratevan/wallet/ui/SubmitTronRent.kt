package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.TronSponsor

/** Submits the signed pay and main transactions. */
internal fun submitTronRent(
    model: WalletViewModel, quote: FeeQuote, signed: TronSponsor.RentSigned,
): TronSponsor.Result = TronSponsor.submitRent(model.client, quote, signed.payTx, signed.mainTx)
