package com.bratevan.wallet.chain

import java.math.BigInteger

/** Status of a sent transaction; fees are in native base units. */
sealed interface TxStatus {
    data object Pending : TxStatus
    data class Success(val feeRaw: BigInteger) : TxStatus
    /** [notSent] marks a send that never left the device. */
    data class Failed(val feeRaw: BigInteger, val reason: String, val notSent: Boolean = false) : TxStatus
}
