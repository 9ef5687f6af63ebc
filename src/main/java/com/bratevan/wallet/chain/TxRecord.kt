package com.bratevan.wallet.chain

import java.math.BigInteger

/**
 * blockNumber defaults to 0 and hashKnown to true when a caller leaves them unset.
 */
data class TxRecord(
    val txid: String,
    val timeMillis: Long,
    val incoming: Boolean,
    val kind: TxKind,
    val amount: BigInteger,
    val counterparty: String,
    val status: RecordStatus,
    val blockNumber: Long = 0,
    val localOnly: Boolean = false,
    /** Service fee shown as part of the send it belongs to, if any. */
    val serviceFee: BigInteger? = null,
    /** Whether the transaction hash is known. */
    val hashKnown: Boolean = true,
)
