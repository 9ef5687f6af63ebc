package com.bratevan.wallet.ui

import java.math.BigInteger

/**
 * @param need Fee needed on the chain.
 * @param have Amount available on the chain.
 */
data class FeeShort(val chainId: String, val need: BigInteger, val have: BigInteger)
