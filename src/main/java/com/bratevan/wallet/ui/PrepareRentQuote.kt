/*
 * Fetches a TronSponsor rent quote for a transfer from the sender's address, with surrounding
 * whitespace stripped from the recipient.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.chain.TronSponsor
import com.bratevan.wallet.wallet.ChainAddress

import java.math.BigInteger

internal suspend fun WalletViewModel.prepareRentQuote(
    spec: SponsorSpec,
    from: ChainAddress,
    to: String,
    amount: BigInteger
) = TronSponsor.rentQuote(client, spec, from.address, to.trim(), amount)
