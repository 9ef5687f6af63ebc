package com.bratevan.wallet.chain

import java.math.BigInteger

/** Terms of a transaction sponsor. */
data class SponsorSpec(
    val name: String,
    /** The sponsor's fee recipient. */
    val feeRecipient: String,
    /** Largest permitted total. */
    val maxTotal: BigInteger,
)
