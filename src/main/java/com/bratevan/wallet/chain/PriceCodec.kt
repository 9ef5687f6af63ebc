package com.bratevan.wallet.chain

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode

import org.json.JSONObject

/** Parsing and math for the price API. */
object PriceCodec {
    /** Parse `{"usdt":{...},...}`; null when the payload is unusable. */
    fun parse(body: String): Prices? {
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val usdtObj = root.optJSONObject("usdt") ?: return null
        val prices = HashMap<String, BigDecimal>()
        for (key in usdtObj.keys()) {
            val price = runCatching { BigDecimal(usdtObj.getString(key)) }.getOrNull()
            // Unparsable or non-positive prices are dropped, and null is returned only if none
            // survive.
            if (price != null && price.signum() > 0) prices[key] = price
        }
        if (prices.isEmpty()) return null
        // A missing "at" is stamped with the current time.
        return Prices(
            usdt = prices,
            source = root.optString("source"),
            atMillis = root.optLong("at", System.currentTimeMillis()),
        )
    }

    /** Balance value in USDT. */
    fun value(raw: BigInteger, decimals: Int, price: BigDecimal): BigDecimal =
        BigDecimal(raw, decimals).multiply(price)

    /** USDT amount for display with two decimals; "< 0.01" for tiny amounts. */
    fun formatUsdt(v: BigDecimal): String = when {
        v.signum() == 0 -> "0"
        v < BigDecimal("0.01") -> "< 0.01"
        else -> Codec.groupThousands(v.setScale(2, RoundingMode.HALF_UP).toPlainString())
    }

    /** Coin amount for display: up to 6 decimals from one upwards, otherwise `significant` digits. */
    fun formatCoin(raw: BigInteger, decimals: Int, significant: Int = 4): String {
        val v = BigDecimal(raw, decimals)
        if (v.signum() == 0) return "0"
        val rounded = if (v >= BigDecimal.ONE)
            // The scale never exceeds the token's decimals. For raw 1234567 with 6 decimals this
            // gives 1.234567.
            v.setScale(minOf(6, decimals), RoundingMode.HALF_UP)
        else
            v.round(MathContext(significant, RoundingMode.HALF_UP))
        return Codec.groupThousands(rounded.stripTrailingZeros().toPlainString())
    }
}
