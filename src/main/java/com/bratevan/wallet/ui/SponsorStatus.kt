/*
 * Looks up the status of a sponsored transfer by its id.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.chain.SponsoredTransfer

/**
 * Queries through the view model's shared client, using the given sponsor spec.
 */
internal suspend fun sponsorStatus(
    model: WalletViewModel,
    spec: SponsorSpec,
    id: String,
) = SponsoredTransfer.status(model.client, spec, id)
