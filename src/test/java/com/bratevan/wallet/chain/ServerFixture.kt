/*
 * Gives the server tests a stub server restarted from the same seed file around every test, plus a
 * fresh ProxyClient. It also supplies addresses and keys derived from one fixed phrase. send walks
 * one transfer from account 0 through the adapter's full prepare, sign and broadcast path and
 * returns its txid and status.
 */
package com.bratevan.wallet.chain

import androidx.test.core.app.ApplicationProvider
import com.bratevan.stub.StubServer
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.net.ProxyClient
import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.WalletSecrets
import com.bratevan.wallet.wallet.WalletService
import java.io.File
import java.math.BigInteger
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before

/** The stand-in server on its seeded state, the app's client, and the seeded phrase's accounts 0 (funded) and 1. */
abstract class ServerFixture {
    lateinit var client: ProxyClient

    @Before fun startServer() {
        // Txt is set up before anything under test looks up text through it.
        Txt.init(ApplicationProvider.getApplicationContext())
        // Every test starts from the seed file, so balances asserted by one test never carry over
        // into the next.
        StubServer.start(File("stubs/server/seed.json"))
        client = ProxyClient()
    }

    @After fun stopServer() = StubServer.stop()

    /**
     * The adapter is matched by identity, so the caller must pass the same adapter object the
     * derivation returns.
     */
    fun address(chain: ChainAdapter, account: Int): String =
        WalletService.deriveAddresses(PHRASE, account).first { it.chain === chain }.address

    /**
     * The key is always account 0's, matching the sender send uses.
     */
    fun key(chain: ChainAdapter) = WalletService.signingKey(WalletSecrets(PHRASE), Account(0, null, null), chain)

    /** Prepare → sign → broadcast → known → status, as the send and poll steps call them; the txid and status. */
    fun send(chain: ChainAdapter, to: String, kind: TxKind, amount: BigInteger): Pair<String, TxStatus> {
        val p = chain.prepareTransfer(client, address(chain, 0), to, kind, amount)
        val txid = chain.broadcast(client, chain.sign(client, p, key(chain)))
        // The node must report the txid as known before its status is read.
        assertTrue(chain.isKnown(client, txid))
        return txid to chain.txStatus(client, txid)
    }

    /**
     * A status other than Success fails the test through the cast.
     */
    fun fee(s: TxStatus) = (s as TxStatus.Success).feeRaw

    companion object {
        const val PHRASE = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
        fun big(v: String) = BigInteger(v)
    }
}
