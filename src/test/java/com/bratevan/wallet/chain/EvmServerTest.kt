package com.bratevan.wallet.chain

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BSC against the stand-in server: fee in BNB and in USDT through the sponsor. */
@RunWith(RobolectricTestRunner::class)
class EvmServerTest : ServerFixture() {
    private val bsc = BscAdapter

    @Test fun sendsAndReadsBalancesStatusAndHistory() {
        val from = address(bsc, 0); val to = address(bsc, 1)
        val start = bsc.fetchBalances(client, from)
        assertEquals(Balances(big("1000000000000000000"), big("100000000000000000000")), start)
        // fee of each returned status is subtracted from the sender's native balance further down.
        val (nativeTx, nativeStatus) = send(bsc, to, TxKind.NATIVE, big("100000000000000000"))
        val (usdtTx, usdtStatus) = send(bsc, to, TxKind.USDT, big("5000000000000000000"))

        // Fee in USDT: quote → nonce → prepareCalls → verify → sign → submit → status (SignSponsored, SubmitSponsored).
        val net = bsc.network; val spec = net.sponsor!!; val amount = big("2000000000000000000")
        // The nonce is read before prepare, and verify checks the prepared calls against the
        // quote, the sender, the chain id, the USDT contract and that nonce before anything is
        // signed.
        val q = SponsoredTransfer.quote(client, spec, from, to, amount)!!
        val nonce = SponsoredTransfer.accountNonce(client, net, from)
        val verified = AaVerify.verify(SponsoredTransfer.prepare(client, net, q), q, spec, from, net.chainId, net.usdtContract, nonce)
        // submit gives a call id, not a transaction hash; status turns it into code 200 and the
        // hash of the chain transaction.
        val callId = SponsoredTransfer.submit(client, spec, q, SponsoredTransfer.sign(verified, key(bsc)))!!
        val calls = SponsoredTransfer.status(client, spec, callId)
        assertEquals(200, calls.code)
        assertTrue(bsc.txStatus(client, calls.txHash!!) is TxStatus.Success)

        // Native falls by the 10^17 sent and both fees; USDT falls by 5×10^18 plus 2×10^18 and by
        // q.total, which the sponsor charges on top of the amount.
        assertEquals(Balances(start.native - big("100000000000000000") - fee(nativeStatus) - fee(usdtStatus),
            start.usdt - big("7000000000000000000") - q.total), bsc.fetchBalances(client, from))
        // The receiver gets both USDT amounts in full, 7×10^18, and pays no fee.
        assertEquals(Balances(big("100000000000000000"), big("7000000000000000000")), bsc.fetchBalances(client, to))
        val history = bsc.fetchHistory(client, from)
        val sent = history.first { it.txid == nativeTx }
        assertEquals(listOf(false, TxKind.NATIVE, big("100000000000000000"), RecordStatus.SUCCESS),
            listOf(sent.incoming, sent.kind, sent.amount, sent.status))
        assertTrue(sent.counterparty.equals(to, ignoreCase = true))
        // The sponsored transfer shows in history under the hash from status.
        assertTrue(history.map { it.txid }.containsAll(listOf(usdtTx, calls.txHash)))
    }

    @Test fun transferBeyondBalanceIsRefused() {
        val from = address(bsc, 0); val to = address(bsc, 1)
        val have = bsc.fetchBalances(client, from)
        // One raw unit over the balance makes prepareTransfer throw before anything is sent; the
        // USDT message names BNB, and the native one wraps the node's text in err_node inside
        // err_estimate.
        val usdt = assertThrows(ChainException::class.java) { bsc.prepareTransfer(client, from, to, TxKind.USDT, have.usdt + 1.toBigInteger()) }
        assertEquals(Txt.t(R.string.err_estimate_usdt, "BNB"), usdt.message)
        val native = assertThrows(ChainException::class.java) { bsc.prepareTransfer(client, from, to, TxKind.NATIVE, have.native + 1.toBigInteger()) }
        assertEquals(Txt.t(R.string.err_estimate, Txt.t(R.string.err_node, "insufficient funds for transfer")), native.message)
    }
}
