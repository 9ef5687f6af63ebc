package com.bratevan.wallet.chain

import java.math.BigInteger

/**
 * A transfer ready to sign. Fees are in native base units: [feeExpected] is the expected network
 * fee, [feeMax] its upper bound (full gas limit on EVM, max of estimate and fee limit on TRON).
 */
data class PreparedTx(
    val chain: ChainAdapter,
    val kind: TxKind,
    val from: String,
    val to: String,
    val amount: BigInteger,
    val feeExpected: BigInteger,
    val feeMax: BigInteger,
    /** Fee explanations shown on the confirm screen. */
    val notes: List<String> = emptyList(),
    val evm: EvmParams? = null,
    /** fee_limit signed into a TRC-20 transfer, in sun. */
    val tronFeeLimit: Long = 0,
    /** The TRON estimate is above the highest allowed fee limit. */
    val feeCapTooLow: Boolean = false,
)
