/*
 * Checks how PaymentQr.route turns a scanned string into a Payment (one recipient plus the network
 * and asset choices it fits), Invalid or WrongNetwork. The checks run against three networks and
 * an address check that needs a leading "T" on tron and 42 characters elsewhere. An "@" suffix is
 * matched against each network's number, so "@0x38" picks the network numbered 56.
 */
package com.bratevan.wallet.chain

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentQrTest {
    /**
     * "0x" plus 40 hex characters makes 42, the length the address check below accepts off tron.
     */
    private val evm = "0x" + "5a".repeat(20)
    private val tron = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t"
    private val networks = listOf(
        PaymentQr.Network("ethereum", 1, true, "0xdac17f958d2ee523a2206206994597c13d831ec7"),
        PaymentQr.Network("tron", 0, false, tron),
        PaymentQr.Network("bsc", 56, true, "0x55d398326f99059ff775485246999027b3197955"),
    )

    private fun route(raw: String) =
        PaymentQr.route(raw, networks) { id, a -> if (id == "tron") a.startsWith("T") else a.length == 42 }

    /**
     * USDT comes before NATIVE because the assertions compare ordered lists.
     */
    private fun both(id: String) = listOf(PaymentQr.Choice(id, TxKind.USDT), PaymentQr.Choice(id, TxKind.NATIVE))

    @Test fun paymentLinksRouteToTheirNetworksAndAssets() {
        // Spaces around the input are dropped, and a bare EVM address fits both EVM networks in
        // list order while tron is left out.
        assertEquals(PaymentQr.Result.Payment(evm, both("ethereum") + both("bsc")), route(" $evm "))
        assertEquals(PaymentQr.Result.Payment(evm, both("ethereum")), route("ethereum:$evm"))
        assertEquals(PaymentQr.Result.Payment(evm, both("bsc")), route("ethereum:$evm@0x38"))
        assertEquals(PaymentQr.Result.Payment(evm, both("bsc")), route("bnb:$evm"))
        assertEquals(PaymentQr.Result.Payment(tron, both("tron")), route("tron:$tron"))
        // The "pay-" prefix with a value narrows the choices to the native coin alone.
        assertEquals(
            PaymentQr.Result.Payment(evm, listOf(PaymentQr.Choice("ethereum", TxKind.NATIVE))),
            route("ethereum:pay-$evm@0x1?value=1e18"),
        )
    }

    @Test fun unusableLinksAreRefused() {
        assertEquals(PaymentQr.Result.Invalid, route("bitcoin:$evm"))
        assertEquals(PaymentQr.Result.Invalid, route("ethereum:$evm@"))
        assertEquals(PaymentQr.Result.Invalid, route("ethereum:$evm/approve"))
        assertEquals(PaymentQr.Result.Invalid, route("x".repeat(4097)))
        // A 4-character address fails every network's check, so the result is Invalid, not
        // WrongNetwork.
        assertEquals(PaymentQr.Result.Invalid, route("ethereum:0x12"))
        // The EVM address fails tron's check but passes the others' length check, and that is
        // reported as WrongNetwork.
        assertEquals(PaymentQr.Result.WrongNetwork, route("tron:$evm"))
        // 137 matches no listed network's number.
        assertEquals(PaymentQr.Result.WrongNetwork, route("ethereum:$evm@137"))
        assertEquals(PaymentQr.Result.WrongNetwork, route("tron:$tron@0x1"))
    }
}
