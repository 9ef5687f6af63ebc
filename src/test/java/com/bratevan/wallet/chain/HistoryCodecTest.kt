/*
 * Feeds HistoryCodec fixed replies in the shapes it reads (an EVM transfers list, EVM Transfer
 * logs, and TRON TRC20 and TRX lists) and compares the TxRecords it builds with ones written out
 * in the test. Each record's direction is decided by the wallet's own address, and entries of
 * other kinds or other tokens are left out. Replies that can't be read are expected as
 * ChainException. The last test merges node records with local ones, where duplicates by txid
 * collapse into one and the result is ordered by time.
 */
package com.bratevan.wallet.chain

import androidx.test.core.app.ApplicationProvider
import com.bratevan.wallet.i18n.Txt
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryCodecTest {
    /**
     * Made-up 20-byte addresses for the wallet and the other side.
     */
    private val me = "0x" + "aa".repeat(20)
    private val other = "0x" + "bb".repeat(20)
    private val usdt = "0x55d398326f99059fF775485246999027B3197955"
    private val tronMe = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t"
    /**
     * tronMe in hex with the 41 prefix, as CodecTest checks.
     */
    private val tronMeHex = "41a614f803b6fd780986a42c78ec9c7f77e6ded13c"
    private val tronOtherHex = "41" + "cc".repeat(20)

    @Before fun init() = Txt.init(ApplicationProvider.getApplicationContext())

    /**
     * An outgoing pending USDT record of one unit to other, so merge cases differ only in txid,
     * time, localOnly and serviceFee.
     */
    private fun rec(txid: String, time: Long, local: Boolean = false, fee: BigInteger? = null) = TxRecord(
        txid, time, false, TxKind.USDT, BigInteger.ONE, other, RecordStatus.PENDING, localOnly = local, serviceFee = fee,
    )

    @Test fun nodeRealTransfersGiveKindDirectionAndStatus() {
        // Three entries: USDT to me with the address in upper case (the match ignores case), a
        // native send with receiptsStatus 0, and a token from another contract.
        val result = JSONObject("""{"transfers":[
            {"category":"20","contractAddress":"${usdt.lowercase()}","hash":"0x01","from":"$other","to":"${me.uppercase().replace("0X", "0x")}",
             "value":"0xde0b6b3a7640000","blockNum":"0x10","blockTimeStamp":1700000000},
            {"category":"external","contractAddress":"","hash":"0x02","from":"$me","to":"$other","value":"0x5",
             "blockNum":"0x11","blockTimeStamp":1700000001,"receiptsStatus":0},
            {"category":"20","contractAddress":"0x1111111111111111111111111111111111111111","hash":"0x03","from":"$other",
             "to":"$me","value":"0x1","blockNum":"0x12","blockTimeStamp":1700000002}]}""")
        // The third entry is dropped; seconds become milliseconds (1700000000 →
        // 1_700_000_000_000), blockNum 0x10 → 16, no receiptsStatus gives SUCCESS and 0 gives
        // FAILED, and 0xde0b6b3a7640000 is 10^18.
        assertEquals(
            listOf(
                TxRecord("0x01", 1_700_000_000_000, true, TxKind.USDT, BigInteger.TEN.pow(18), other, RecordStatus.SUCCESS, 16),
                TxRecord("0x02", 1_700_000_001_000, false, TxKind.NATIVE, BigInteger.valueOf(5), other, RecordStatus.FAILED, 17),
            ),
            HistoryCodec.parseNodeRealTransfers(result, me, usdt),
        )
        // Pads an address to a 32-byte topic; topics[1] is the sender and topics[2] the receiver.
        val pad = { a: String -> "0x" + Codec.abiAddress(a.removePrefix("0x")) }
        val logs = JSONArray("""[{"transactionHash":"0x04","blockNumber":"0x20","data":"0x${TxCodec.uint256(BigInteger.TEN)}",
            "topics":["0xddf2","${pad(me)}","${pad(other)}"]}]""")
        // me is the sender, so the record is outgoing; logs carry no timestamp, so time is 0, and
        // blockNumber 0x20 gives 32.
        assertEquals(
            listOf(TxRecord("0x04", 0, false, TxKind.USDT, BigInteger.TEN, other, RecordStatus.SUCCESS, 32)),
            HistoryCodec.parseTransferLogs(logs, me),
        )
    }

    @Test fun tronListsKeepTransfersAndConvertHexAddresses() {
        // The Approval entry is dropped, and "TX" is kept as the counterparty as given.
        val trc20 = """{"data":[{"transaction_id":"t1","block_timestamp":5,"from":"TX","to":"$tronMe","type":"Transfer","value":"7"},
            {"transaction_id":"t2","block_timestamp":6,"from":"$tronMe","to":"TX","type":"Approval","value":"0"}]}"""
        assertEquals(
            listOf(TxRecord("t1", 5, true, TxKind.USDT, BigInteger.valueOf(7), "TX", RecordStatus.SUCCESS)),
            HistoryCodec.parseTronTrc20(trc20, tronMe),
        )
        // n1's owner is me, so it is outgoing, and its hex to_address is converted with
        // tronFromHex; n2 is a TriggerSmartContract entry and is dropped.
        val trx = """{"data":[
            {"txID":"n1","blockNumber":9,"block_timestamp":8,"ret":[{"contractRet":"SUCCESS"}],"raw_data":{"contract":[
              {"type":"TransferContract","parameter":{"value":{"amount":3,"owner_address":"$tronMeHex","to_address":"$tronOtherHex"}}}]}},
            {"txID":"n2","block_timestamp":9,"raw_data":{"contract":[{"type":"TriggerSmartContract","parameter":{"value":{}}}]}}]}"""
        assertEquals(
            listOf(TxRecord("n1", 8, false, TxKind.NATIVE, BigInteger.valueOf(3), Codec.tronFromHex(tronOtherHex), RecordStatus.SUCCESS, 9)),
            HistoryCodec.parseTronTrx(trx, tronMe),
        )
    }

    @Test fun unreadableRepliesFailAsChainExceptions() {
        // An error reply, a non-JSON page and a transfer that lacks its fields all fail as
        // ChainException.
        assertThrows(ChainException::class.java) { HistoryCodec.parseTronTrc20("""{"success":false,"error":"x"}""", tronMe) }
        assertThrows(ChainException::class.java) { HistoryCodec.parseTronTrx("<html>", tronMe) }
        assertThrows(ChainException::class.java) {
            HistoryCodec.parseNodeRealTransfers(JSONObject("""{"transfers":[{"category":"external","hash":"0x1"}]}"""), me, usdt)
        }
    }

    @Test fun mergeKeepsOneRecordPerTxidNewestFirst() {
        val fee = BigInteger.valueOf(3)
        // "0xAB" and "0xab" differ only in case, and the local "0xab" shares that txid too.
        val merged = HistoryCodec.merge(
            listOf(rec("0xAB", 10), rec("0xab", 10), rec("0xcd", 30)),
            listOf(rec("0xab", 20, local = true, fee = fee), rec("0xef", 40, local = true)),
        )
        // One record per txid, newest first (40, 30, then 10), keeping the first spelling "0xAB".
        assertEquals(listOf("0xef", "0xcd", "0xAB"), merged.map { it.txid })
        // The node record wins over the local one for that txid, yet the local service fee is
        // carried over to it.
        assertEquals(listOf(true, false, false), merged.map { it.localOnly })
        assertEquals(fee, merged[2].serviceFee)
    }
}
