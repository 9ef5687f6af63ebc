package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.chain.SponsoredTransfer

import org.json.JSONObject

/** Submit the signed call-set. */
internal suspend fun WalletViewModel.submitSponsored(
    spec: SponsorSpec, q: FeeQuote, signed: JSONObject,
): String? = SponsoredTransfer.submit(client, spec, q, signed)
