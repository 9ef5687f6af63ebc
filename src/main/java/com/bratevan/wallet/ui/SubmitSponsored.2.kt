package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.chain.SponsoredTransfer
import org.json.JSONObject

/** Submits a sponsored transfer and returns its call id. */
internal suspend fun submitSponsored(
    model: WalletViewModel,
    spec: SponsorSpec,
    quote: FeeQuote,
    params: JSONObject,
) = SponsoredTransfer.submit(model.client, spec, quote, params)
