package com.bratevan.wallet.chain

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** History replies of the nodes and indexers → [TxRecord]s, and the merge with the local sent log. */
object HistoryCodec {
    /** A reply that cannot be read throws ChainException, so callers can fall back or show the error. */
    private inline fun <T> reading(block: () -> T): T = try {
        block()
    } catch (e: JSONException) {
        throw ChainException(Txt.t(R.string.err_history))
    } catch (e: IllegalArgumentException) {
        throw ChainException(Txt.t(R.string.err_history))
    }

    /** Hex ("0x…") or decimal, as both forms occur in the replies. */
    private fun num(v: String): BigInteger = if (v.startsWith("0x")) Codec.hexToUint(v) else BigInteger(v)

    private fun record(
        txid: String, time: Long, from: String, to: String, address: String, kind: TxKind,
        amount: BigInteger, status: RecordStatus = RecordStatus.SUCCESS, block: Long = 0,
    ): TxRecord {
        val incoming = to.equals(address, ignoreCase = true)
        return TxRecord(txid, time, incoming, kind, amount, if (incoming) from else to, status, block)
    }

    /**
     * The result of nodereal's `nr_getAssetTransfers`: `transfers[]` with hash, from, to, value (hex),
     * blockNum (hex), blockTimeStamp (s), category ("external" for native, else a token transfer of
     * contractAddress) and receiptsStatus (0 = failed). Token transfers of other contracts are skipped.
     */
    fun parseNodeRealTransfers(result: JSONObject, address: String, usdtContract: String): List<TxRecord> = reading {
        val list = result.optJSONArray("transfers") ?: JSONArray()
        (0 until list.length()).map { list.getJSONObject(it) }.mapNotNull { t ->
            val kind = when {
                t.optString("category") == "external" -> TxKind.NATIVE
                t.optString("contractAddress").equals(usdtContract, ignoreCase = true) -> TxKind.USDT
                else -> return@mapNotNull null
            }
            record(
                t.getString("hash"), num(t.getString("blockTimeStamp")).toLong() * 1000,
                t.getString("from"), t.getString("to"), address, kind, num(t.getString("value")),
                if (t.optInt("receiptsStatus", 1) == 0) RecordStatus.FAILED else RecordStatus.SUCCESS,
                num(t.getString("blockNum")).toLong(),
            )
        }
    }

    /** `eth_getLogs` Transfer logs: topics[1] sender, topics[2] receiver, data the amount. Time stays 0. */
    fun parseTransferLogs(logs: JSONArray, address: String): List<TxRecord> = reading {
        (0 until logs.length()).map { logs.getJSONObject(it) }.map { l ->
            val topics = l.getJSONArray("topics")
            record(
                l.getString("transactionHash"), 0L, "0x" + topics.getString(1).takeLast(40),
                "0x" + topics.getString(2).takeLast(40), address, TxKind.USDT, Codec.hexToUint(l.getString("data")),
                block = Codec.hexToUint(l.getString("blockNumber")).toLong(),
            )
        }
    }

    /** TronGrid's v1 TRC-20 list: `data[]` with transaction_id, block_timestamp (ms), from, to, value, type. */
    fun parseTronTrc20(body: String, address: String): List<TxRecord> = reading {
        val list = JSONObject(body).getJSONArray("data")
        (0 until list.length()).map { list.getJSONObject(it) }
            .filter { it.optString("type", "Transfer") == "Transfer" }
            .map { t ->
                record(
                    t.getString("transaction_id"), t.getLong("block_timestamp"), t.getString("from"),
                    t.getString("to"), address, TxKind.USDT, BigInteger(t.getString("value")),
                )
            }
    }

    /**
     * TronGrid's v1 transaction list; only native TRX transfers (TransferContract) are kept. The
     * addresses come as hex ("41…") and the outcome in ret[0].contractRet.
     */
    fun parseTronTrx(body: String, address: String): List<TxRecord> = reading {
        val list = JSONObject(body).getJSONArray("data")
        (0 until list.length()).map { list.getJSONObject(it) }.mapNotNull { t ->
            val c = t.getJSONObject("raw_data").getJSONArray("contract").getJSONObject(0)
            if (c.getString("type") != "TransferContract") return@mapNotNull null
            val v = c.getJSONObject("parameter").getJSONObject("value")
            val ret = t.optJSONArray("ret")?.optJSONObject(0)?.optString("contractRet") ?: "SUCCESS"
            record(
                t.getString("txID"), t.getLong("block_timestamp"), Codec.tronFromHex(v.getString("owner_address")),
                Codec.tronFromHex(v.getString("to_address")), address, TxKind.NATIVE,
                BigInteger.valueOf(v.getLong("amount")),
                if (ret == "SUCCESS") RecordStatus.SUCCESS else RecordStatus.FAILED, t.optLong("blockNumber"),
            )
        }
    }

    /**
     * On-chain records, each txid once (case-insensitive), plus the local records the chain does not
     * have yet; newest first. A chain record takes the service fee of its local record.
     */
    fun merge(onChain: List<TxRecord>, local: List<TxRecord>): List<TxRecord> {
        val localById = local.associateBy { it.txid.lowercase() }
        val seen = HashSet<String>()
        val out = onChain.filter { seen.add(it.txid.lowercase()) }
            .map { r -> r.copy(serviceFee = r.serviceFee ?: localById[r.txid.lowercase()]?.serviceFee) } +
            local.filter { seen.add(it.txid.lowercase()) }
        return out.sortedWith(compareByDescending<TxRecord> { it.timeMillis }.thenByDescending { it.blockNumber })
    }
}
