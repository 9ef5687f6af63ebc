package com.bratevan.wallet.chain

import java.math.BigInteger

/** Native-coin and USDT balances. */
data class Balances(
    val native: BigInteger,
    val usdt: BigInteger,
)
