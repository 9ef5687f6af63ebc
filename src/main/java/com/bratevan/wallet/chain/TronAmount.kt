package com.bratevan.wallet.chain

import java.math.BigInteger

object TronAmount {
    /** [amount] as a Long; ArithmeticException when it does not fit (BigInteger.longValueExact needs API 31). */
    fun longValueExact(amount: BigInteger): Long {
        if (amount.bitLength() > 63) throw ArithmeticException("amount out of Long range")
        return amount.toLong()
    }
}
