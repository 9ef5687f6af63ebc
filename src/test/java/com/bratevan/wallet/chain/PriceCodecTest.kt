/*
 * Checks that PriceCodec keeps only usable prices from its JSON and formats USDT values and raw
 * coin amounts for display.
 */
package com.bratevan.wallet.chain

import java.math.BigDecimal
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PriceCodecTest {
    @Test fun pricesParseAndUnusablePricesAreDropped() {
        // Only "0.25" survives: the zero price and the unparseable one are dropped, not kept as
        // values.
        val p = PriceCodec.parse("""{"usdt":{"TRX":"0.25","BNB":"0","ETH":"x"},"source":"s","at":5}""")!!
        assertEquals(BigDecimal("0.25"), p.of("TRX"))
        assertNull(p.of("BNB"))
        assertNull(p.of("ETH"))
        assertEquals(5L, p.atMillis)
        // A negative-only price object, JSON without "usdt", and non-JSON text each give null
        // rather than an empty result.
        assertNull(PriceCodec.parse("""{"usdt":{"TRX":"-1"}}"""))
        assertNull(PriceCodec.parse("""{"prices":{}}"""))
        assertNull(PriceCodec.parse("not json"))
    }

    @Test fun valuesAndAmountsFormatForDisplay() {
        // 12,345,678,900 raw units at 6 decimals are 12,345.6789 coins, and at a price of 100 that
        // is 1,234,567.89.
        val v = PriceCodec.value(BigInteger.valueOf(12_345_678_900), 6, BigDecimal("100"))
        assertEquals("1,234,567.89", PriceCodec.formatUsdt(v))
        assertEquals("< 0.01", PriceCodec.formatUsdt(BigDecimal("0.004")))
        assertEquals("0", PriceCodec.formatUsdt(BigDecimal.ZERO))
        assertEquals("1,234.567891", PriceCodec.formatCoin(BigInteger("1234567891"), 6))
        // 123,456,789,000,000 at 18 decimals is 0.000123456789, shown rounded to 0.0001235.
        assertEquals("0.0001235", PriceCodec.formatCoin(BigInteger("123456789000000"), 18))
    }
}
