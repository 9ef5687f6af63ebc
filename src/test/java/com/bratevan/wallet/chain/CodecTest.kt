/*
 * Checks the chain codecs against fixed node replies and numbers under Robolectric, where Txt can
 * load the app's strings used in error messages. Each test passes a literal JSON text, address or
 * amount through Codec or TxCodec and compares the result with a value written out in the test.
 * Failures are checked by exception type, and for the RPC batch also by what TxCodec reads back
 * out of the message.
 */
package com.bratevan.wallet.chain

import androidx.test.core.app.ApplicationProvider
import com.bratevan.wallet.i18n.Txt
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodecTest {
    /**
     * Runs before each test, since the ChainException messages are built through Txt.
     */
    @Before fun init() = Txt.init(ApplicationProvider.getApplicationContext())

    @Test fun rpcBatchGivesResultsByIdAndRefusesANodeError() {
        // The batch is out of id order and the result is looked up by id, so r[1] is the second
        // element: 0x1bc16d674ec80000 reads as 2×10^18, "0x" reads as zero, and a null result
        // reads back as null.
        val r = Codec.parseRpcBatch("""[{"id":2,"result":"0x"},{"id":1,"result":"0x1bc16d674ec80000"},{"id":3,"result":null}]""")
        assertEquals(BigInteger("2000000000000000000"), Codec.hexToUint(r[1]!!))
        assertEquals(BigInteger.ZERO, Codec.hexToUint(r[2]!!))
        assertNull(r[3])
        // A single element with an error makes the whole batch throw, even though id 1 has a
        // result.
        val e = assertThrows(ChainException::class.java) {
            Codec.parseRpcBatch("""[{"id":1,"result":"0x1"},{"id":2,"error":{"code":-32000,"message":"already known"}}]""")
        }
        // EvmAdapter.broadcast reads the node's text out of the message.
        assertTrue(TxCodec.evmAlreadyKnown(e.message))
        // abiAddress lowercases the 40 hex digits and left-pads them with 24 zeros to one 64-digit
        // word.
        assertEquals("0".repeat(24) + "ab".repeat(20), Codec.abiAddress("AB".repeat(20)))
    }

    @Test fun tronAddressesConvertBothWaysAndABadChecksumIsRefused() {
        // The 20 bytes come back without the 41 prefix, so the prefix is put back before
        // converting back to base58.
        val hex = Codec.tronToHex20("TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t")
        assertEquals("a614f803b6fd780986a42c78ec9c7f77e6ded13c", hex)
        assertEquals("TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t", Codec.tronFromHex("41$hex"))
        // Changing only the last character breaks the checksum, and a 0x hex form is refused as
        // well.
        assertThrows(IllegalArgumentException::class.java) { Codec.tronToHex20("TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6u") }
        assertThrows(IllegalArgumentException::class.java) { Codec.tronToHex20("0x" + hex) }
    }

    @Test fun tronBalancesReadAndAFailedContractCallIsRefused() {
        // An account object without a balance reads as zero.
        assertEquals(BigInteger.ZERO, Codec.parseTronAccountBalance("{}"))
        assertEquals(BigInteger.valueOf(1_500_000), Codec.parseTronAccountBalance("""{"address":"T","balance":1500000}"""))
        val word = TxCodec.uint256(BigInteger.valueOf(42))
        // The word is read as a number only when result.result is true; a code in result throws
        // even though a word is present.
        assertEquals(BigInteger.valueOf(42), Codec.parseTronConstantResult("""{"result":{"result":true},"constant_result":["$word"]}"""))
        assertThrows(ChainException::class.java) {
            Codec.parseTronConstantResult("""{"result":{"code":"CONTRACT_VALIDATE_ERROR"},"constant_result":["$word"]}""")
        }
    }

    @Test fun unitsFormatPlainAndRoundTripThroughParseUnits() {
        // Trailing zeros are trimmed: 1,100,000 with 6 decimals is 1.100000, shown as "1.1".
        assertEquals("1.1", Codec.formatUnits(BigInteger.valueOf(1_100_000), 6))
        assertEquals("0", Codec.formatUnits(BigInteger.ZERO, 18))
        // 10^21 with 18 decimals has no fraction left, so no decimal point is shown.
        assertEquals("1000", Codec.formatUnits(BigInteger.TEN.pow(21), 18))
        val raw = BigInteger("1234567000000000001")
        // All 18 decimals are kept (1.234567000000000001), so parsing gives back the same raw
        // value.
        assertEquals(raw, TxCodec.parseUnits(Codec.formatUnits(raw, 18), 18))
        assertEquals("1,234,567.891", Codec.groupThousands("1234567.891"))
        assertEquals("123", Codec.groupThousands("123"))
        // parseUnits accepts the comma-grouped text "1,234,567".
        assertEquals(BigInteger.valueOf(1234567), TxCodec.parseUnits(Codec.groupThousands("1234567"), 0))
    }
}
