/*
 * Signs EVM and TRON transfers with keys from the standard test phrase and checks the output with
 * web3j's own decoding. An EVM transaction is decoded back to its sender, chain id, gas fields,
 * target, value and data, and its txid must be the Keccak hash of the raw bytes. The TRON
 * transaction's txid must be the SHA-256 of its raw data. Its signature must recover to the
 * owner's address, and an oversized native amount or a bad recipient must throw.
 */
package com.bratevan.wallet.chain

import androidx.test.core.app.ApplicationProvider
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.net.ProxyClient
import com.bratevan.wallet.wallet.DerivationSelfCheck
import com.bratevan.wallet.wallet.WalletService
import java.math.BigInteger
import java.math.BigInteger.ZERO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class SignerTest {
    @Before fun init() = Txt.init(ApplicationProvider.getApplicationContext())

    /**
     * Sender and recipient addresses below come from DerivationSelfCheck's expected tables, so
     * each signed sender must equal the address derived for account 0.
     */
    private val wallet = WalletService.hdWallet(
        "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about")
    private val owners = DerivationSelfCheck.expected.getValue(0)
    private val recipients = DerivationSelfCheck.expected.getValue(1)
    /**
     * 1,500,000 raw units are used both as the native value and as the token amount.
     */
    private val amount = BigInteger("1500000")

    @Test fun evmTransfersDecodeBackToTheirFieldsAndHashToTheirTxid() {
        val to = recipients.getValue("ethereum")
        // Nonce 7, gas price 20,000,000,000 wei and gas limit 21,000, with the recipient as the
        // call target and no data.
        val native = PreparedTx(EthereumAdapter, TxKind.NATIVE, owners.getValue("ethereum"), to, amount, ZERO, ZERO,
            evm = EvmParams(BigInteger.valueOf(7), BigInteger("20000000000"), BigInteger.valueOf(21000), to, ""))
        // The token variant calls the USDT contract with value zero and encodes the recipient
        // (without "0x") and amount in the data.
        val usdt = native.copy(kind = TxKind.USDT, evm = native.evm!!.copy(
            callTo = EthereumAdapter.network.usdtContract, dataHex = TxCodec.transferData(to.drop(2), amount)))
        for (tx in listOf(native, usdt)) {
            val signed = EthereumAdapter.sign(ProxyClient(), tx, EthereumAdapter.privateKey(wallet))
            val d = TransactionDecoder.decode(signed.raw) as SignedRawTransaction
            // The decoder reports the sender in lowercase, so the expected address is lowercased.
            assertEquals(tx.from.lowercase(), d.from)
            // Chain id 1 must be bound into the signature.
            assertEquals(1L, d.chainId)
            assertEquals(listOf(tx.evm!!.nonce, tx.evm!!.gasPrice, tx.evm!!.gasLimit), listOf(d.nonce, d.gasPrice, d.gasLimit))
            assertEquals(tx.evm!!.callTo.lowercase(), d.to)
            assertEquals(if (tx.kind == TxKind.NATIVE) amount else ZERO, d.value)
            assertEquals(tx.evm!!.dataHex, Numeric.cleanHexPrefix(d.data))
            // web3j's Hash.sha3 is Keccak-256, taken here over the raw signed hex.
            assertEquals(Hash.sha3(signed.raw), signed.txid)
        }
    }

    @Test fun tronTransferIsSignedByItsOwner() {
        val owner = owners.getValue("tron")
        val to = recipients.getValue("tron")
        // A hand-built block header is the reference block the TRON signer reads.
        val block = JSONObject().put("block_header", JSONObject().put("raw_data", JSONObject()
            .put("number", 51_000_000).put("timestamp", 1_700_000_000_000).put("version", 30)
            .put("txTrieRoot", "00".repeat(32)).put("parentHash", "0302".repeat(16)).put("witness_address", "41" + "ab".repeat(20))))
        val tx = PreparedTx(TronAdapter, TxKind.USDT, owner, to, amount, ZERO, ZERO, tronFeeLimit = 30_000_000)
        val key = TronAdapter.privateKey(wallet)
        val s = TronSigner.sign(tx, block, key)
        val json = JSONObject(s.json)
        // The txid is recomputed from the signed raw_data_hex bytes.
        val txid = Hash.sha256(Numeric.hexStringToByteArray(json.getString("raw_data_hex")))
        assertEquals(Numeric.toHexStringNoPrefix(txid), s.txid)
        // Expiry is the block timestamp plus 600,000 ms: 1,700,000,000,000 becomes
        // 1,700,000,600,000.
        assertEquals(1_700_000_600_000, s.expires)
        val sig = Numeric.hexStringToByteArray(json.getJSONArray("signature").getString(0))
        // The 65 signature bytes are r, s and a recovery id, and web3j expects that id plus 27 as
        // v.
        val pub = Sign.signedMessageHashToKey(txid, Sign.SignatureData((sig[64] + 27).toByte(), sig.copyOfRange(0, 32), sig.copyOfRange(32, 64)))
        // The recovered key's 20-byte address, prefixed with 41, must convert back to the owner's
        // base58 address.
        assertEquals(owner, Codec.tronFromHex("41" + Keys.getAddress(pub)))
        val raw = json.getJSONObject("raw_data")
        assertEquals(30_000_000L, raw.getLong("fee_limit"))
        // The TRC20 call data is built by the same transferData as on EVM, with the recipient as
        // 20-byte hex.
        assertEquals(TxCodec.transferData(Codec.tronToHex20(to), amount),
            raw.getJSONArray("contract").getJSONObject(0).getJSONObject("parameter").getJSONObject("value").getString("data"))
        // A native amount beyond 64 bits, and a recipient the signer refuses, sign nothing.
        val native = tx.copy(kind = TxKind.NATIVE, amount = BigInteger.ONE.shiftLeft(63))
        assertThrows(ArithmeticException::class.java) { TronSigner.sign(native, block, key) }
        // Replacing the recipient's first two characters with one "T" leaves a malformed address.
        assertThrows(ChainException::class.java) { TronSigner.sign(tx.copy(to = "T" + to.drop(2)), block, key) }
    }
}
