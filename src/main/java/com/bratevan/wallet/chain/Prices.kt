package com.bratevan.wallet.chain

import java.math.BigDecimal

/** Token prices, priced per USDT. */
data class Prices(
    val usdt: Map<String, BigDecimal>,
    val source: String,
    val atMillis: Long,
) {
    /**
     * Null when the symbol was absent or its price was dropped.
     */
    fun of(symbol: String): BigDecimal? = usdt[symbol]
}
