/*
 * Runs the TRON adapter against the seeded stub server through every fee path and reconciles the
 * resulting balances. A TRX and a USDT send pay plain fees in TRX. A USDT send pays its fee in
 * USDT through the sponsor's quote, check, sign and submit steps. Another rents energy, paying the
 * rent in TRX. Both accounts' final balances must equal the seed minus exactly the amounts and
 * fees collected along the way.
 */
package com.bratevan.wallet.chain

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TRON against the stand-in server: fee in TRX, in USDT through the sponsor, and by energy rent. */
@RunWith(RobolectricTestRunner::class)
class TronServerTest : ServerFixture() {
    private val tron = TronAdapter

    @Test fun sendsWithEachFeeAndReadsBalancesStatusAndHistory() {
        // The seeded network must carry a sponsor, or the "!!" fails the test.
        val from = address(tron, 0); val to = address(tron, 1); val net = tron.network; val spec = net.sponsor!!
        // Balances list the native amount first, then USDT: 100 TRX and 100 USDT at 6 decimals.
        assertEquals(Balances(big("100000000"), big("100000000")), tron.fetchBalances(client, from))
        val (trxTx, trxStatus) = send(tron, to, TxKind.NATIVE, big("1000000"))
        val (usdtTx, usdtStatus) = send(tron, to, TxKind.USDT, big("5000000"))

        // Fee in USDT: quote → check → sign the pair → relay submit (ConfirmTronSponsoredFlow).
        val q = TronSponsor.quote(client, spec, from, to, big("2000000"))!!
        TronSponsor.check(q, spec, from, to, big("2000000"))
        val s = TronSponsor.sign(client, net, spec, q, key(tron))
        val r = TronSponsor.submit(client, q, s.feeTx, s.mainTx)
        // The relay must report the same two ids that were computed when signing here.
        assertEquals(listOf(s.feeId, s.mainId, true), listOf(r.feeId, r.mainId, r.success))
        // The sponsored main transaction costs the sender no TRX.
        assertEquals(TxStatus.Success(0.toBigInteger()), tron.txStatus(client, s.mainId))

        // Fee by energy rent: prepare → rent quote → checkRent → signRent → submitRent (ConfirmTronRent*).
        val p = tron.prepareTransfer(client, from, to, TxKind.USDT, big("3000000"))
        val offer = TronSponsor.rentQuote(client, spec, from, to, big("3000000"))!!
        TronSponsor.checkRent(offer.quote, spec, from, to, big("3000000"))
        val rs = TronSponsor.signRent(client, net, spec, offer.quote, key(tron), p.tronFeeLimit)
        val rr = TronSponsor.submitRent(client, offer.quote, rs.payTx, rs.mainTx)
        assertEquals(listOf(rs.payId, rs.mainId, true), listOf(rr.feeId, rr.mainId, rr.success))
        // Both rent transactions are paid in TRX, so their fees add to the rent price.
        val rentFees = fee(tron.txStatus(client, rs.payId)) + fee(tron.txStatus(client, rs.mainId))

        // TRX: 100 − 1 sent = 99, less the two plain send fees, the rent price and the rent fees;
        // USDT: 100 − 5 − 2 − 3 = 90, less the sponsor's USDT fee.
        assertEquals(Balances(big("99000000") - fee(trxStatus) - fee(usdtStatus) - offer.quote.total - rentFees,
            big("90000000") - q.total), tron.fetchBalances(client, from))
        // The recipient ends with 1 TRX and 5 + 2 + 3 = 10 USDT.
        assertEquals(Balances(big("1000000"), big("10000000")), tron.fetchBalances(client, to))
        val history = tron.fetchHistory(client, from)
        val sent = history.first { it.txid == trxTx }
        assertEquals(listOf(false, TxKind.NATIVE, big("1000000"), to, RecordStatus.SUCCESS),
            listOf(sent.incoming, sent.kind, sent.amount, sent.counterparty, sent.status))
        assertTrue(history.map { it.txid }.containsAll(listOf(usdtTx, s.mainId, rs.mainId)))
    }

    @Test fun transferBeyondBalanceIsRefused() {
        val from = address(tron, 0); val to = address(tron, 1)
        // One raw unit over the 100 USDT balance is refused at prepare time, before anything is
        // signed.
        val usdt = assertThrows(ChainException::class.java) { tron.prepareTransfer(client, from, to, TxKind.USDT, big("100000001")) }
        assertEquals(Txt.t(R.string.err_simulate), usdt.message)
        // The full 100 TRX passes prepare, but the node rejects the broadcast, and its error text
        // is passed through inside err_broadcast.
        val native = assertThrows(ChainException::class.java) { send(tron, to, TxKind.NATIVE, big("100000000")) }
        assertEquals(Txt.t(R.string.err_broadcast, "CONTRACT_VALIDATE_ERROR Validate TransferContract error, balance is not sufficient."),
            native.message)
    }
}
