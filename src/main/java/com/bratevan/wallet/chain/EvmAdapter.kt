/*
 * Implements the EVM side of ChainAdapter: every operation posts a JSON-RPC request or batch to
 * the network's proxy path through ProxyClient and decodes the replies with Codec, TxCodec or
 * HistoryCodec. A send runs prepareTransfer, then sign, then broadcast. prepare fixes the nonce,
 * padded gas price, gas limit, target and calldata in an EvmParams, sign turns that into raw hex
 * through EvmSigner, and broadcast submits it. isKnown and txStatus later look the transaction up
 * by hash, and fetchRecentUsdtLogs is a protected helper that subclasses can use to build USDT
 * history.
 */
package com.bratevan.wallet.chain

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.net.ProxyClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import wallet.core.jni.Hash
import wallet.core.jni.PrivateKey
import java.io.IOException
import java.math.BigInteger

// Shared JSON-RPC logic for EVM chains; subclasses supply the network and coin type.
abstract class EvmAdapter : ChainAdapter {
    /**
     * Native amounts are integers with 18 decimals, so one whole coin is 1000000000000000000 base
     * units.
     */
    override val nativeDecimals = 18

    /**
     * Callers give each request in a batch a distinct id and read the parsed replies back as
     * r[id], so the ids here must match the lookups below.
     */
    @Throws(JSONException::class)
    protected fun rpc(id: Int, method: String, params: JSONArray) =
        JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params)

    /** A mixed-case address must carry its EIP-55 checksum; all-lowercase or all-uppercase hex carries none. */
    override fun hasBadChecksum(address: String): Boolean {
        val hex = address.trim().removePrefix("0x")
        // Input that is not 40 hex characters, or that uses a single case, is not judged here and
        // yields false; for example, a 39-character string returns false.
        if (hex.length != 40 || hex == hex.lowercase() || hex == hex.uppercase()) return false
        // The hash is taken over the lowercase hex text, not the decoded address bytes, and
        // rendered as hex so that each hash character lines up with one address character.
        val hash = TxCodec.bytesToHex(Hash.keccak256(hex.lowercase().toByteArray()))
        // Digits are skipped, and a letter must be uppercase exactly when its hash character is
        // '8' or above; for example, a hash 'a' needs uppercase and a '3' needs lowercase. Any
        // mismatch counts as a bad checksum.
        return hex.indices.any { hex[it].isLetter() && hex[it].isUpperCase() != (hash[it] >= '8') }
    }

    override fun fetchBalances(client: ProxyClient, address: String): Balances {
        val bareAddress = address.removePrefix("0x")
        // Both balances come from one batch at the latest block: id 1 is the native balance, and
        // id 2 is an eth_call on the USDT contract with the fixed selector followed by the padded
        // address.
        val batch = JSONArray()
            .put(rpc(1, "eth_getBalance", JSONArray().put(address).put("latest")))
            .put(rpc(2, "eth_call", JSONArray()
                .put(JSONObject().put("to", network.usdtContract)
                    .put("data", "0x70a08231" + Codec.abiAddress(bareAddress)))
                .put("latest")))
        val r = Codec.parseRpcBatch(client.post(network.proxyPath, batch.toString()))
        // A missing result for either id fails the whole fetch with err_incomplete rather than
        // returning a partial balance.
        val nativeWei = r[1]?.let { Codec.hexToUint(it) }
            ?: throw ChainException(Txt.t(R.string.err_incomplete))
        val usdt = r[2]?.let { Codec.hexToUint(it) }
            ?: throw ChainException(Txt.t(R.string.err_incomplete))
        return Balances(nativeWei, usdt)
    }

    /**
     * The to and amount parameters are what the user asked for, while callTo, dataHex and value
     * are what goes on chain; for USDT these are the contract, the calldata and zero.
     */
    private fun prepare(
        client: ProxyClient,
        from: String,
        kind: TxKind,
        to: String,
        amount: BigInteger,
        callTo: String,
        dataHex: String,
        value: BigInteger,
    ): PreparedTx {
        // The call object lets the node estimate gas; data and value are added only when present.
        val tx = JSONObject().put("from", from).put("to", callTo)
        if (dataHex.isNotEmpty()) tx.put("data", "0x$dataHex")
        if (value.signum() > 0) tx.put("value", "0x${value.toString(16)}")

        // The nonce counts pending transactions, so a send still waiting in the mempool is
        // included and the new one gets the next nonce.
        val batch = JSONArray()
            .put(rpc(1, "eth_getTransactionCount", JSONArray().put(from).put("pending")))
            .put(rpc(2, "eth_gasPrice", JSONArray()))
            .put(rpc(3, "eth_estimateGas", JSONArray().put(tx)))
        val r = try {
            Codec.parseRpcBatch(client.post(network.proxyPath, batch.toString()))
        } catch (e: ChainException) {
            // Any RPC failure in the batch becomes an estimate error; for USDT the message is
            // built with nativeSymbol instead of the node's error text.
            throw ChainException(
                if (kind == TxKind.USDT) Txt.t(R.string.err_estimate_usdt, nativeSymbol)
                else Txt.t(R.string.err_estimate, e.message)
            )
        }
        val nonce = Codec.hexToUint(r[1]!!)
        // Integer division truncates, so a 7 wei price gives 77 / 10 = 7, and 25 gwei becomes
        // 27500000000 wei.
        val gasPrice = Codec.hexToUint(r[2]!!).multiply(BigInteger.valueOf(11)).divide(BigInteger.TEN)  // +10%
        val estimate = Codec.hexToUint(r[3]!!)
        // Contract calls get headroom on the limit; plain transfers use the node's estimate as is.
        val gasLimit = if (dataHex.isEmpty()) estimate else estimate.multiply(BigInteger.valueOf(12)).divide(BigInteger.TEN)  // +20%

        // The expected fee uses the raw estimate. For example, an estimate of 50000 at 11 gwei
        // gives 550000 gwei, while the cap with limit 60000 gives 660000 gwei.
        val feeWei = estimate.multiply(gasPrice)
        val feeCapWei = gasLimit.multiply(gasPrice)  // upper bound: full gas limit at the chosen price

        // These values are passed unchanged to EvmSigner, so the signed transaction uses exactly
        // the quoted nonce, price and limit.
        val evm = EvmParams(nonce, gasPrice, gasLimit, callTo, dataHex)
        return PreparedTx(this, kind, from, to, amount, feeWei, feeCapWei, evm = evm)
    }

    override fun prepareTransfer(client: ProxyClient, from: String, to: String, kind: TxKind, amount: BigInteger): PreparedTx =
        when (kind) {
            // The recipient appears only inside the transfer calldata; the transaction itself
            // targets the contract with zero native value.
            TxKind.USDT -> prepare(
                client, from, kind, to, amount, network.usdtContract,
                TxCodec.transferData(to.removePrefix("0x"), amount), BigInteger.ZERO
            )
            // Empty calldata here also selects the unpadded gas limit in prepare.
            TxKind.NATIVE -> prepare(client, from, kind, to, amount, to, "", amount)
        }

    @Throws(ChainException::class, IOException::class)
    override fun sign(client: ProxyClient, tx: PreparedTx, key: PrivateKey): SignedTx {
        // Only native sends carry the prepared amount as value, and USDT sends sign zero.
        // requireNotNull throws if the PreparedTx has no EvmParams.
        val raw = EvmSigner.sign(
            coinType, network.chainId, requireNotNull(tx.evm),
            if (tx.kind == TxKind.NATIVE) tx.amount else BigInteger.ZERO, key)
        // The txid is computed locally from the raw bytes before anything is broadcast.
        return SignedTx(raw, EvmSigner.txHash(raw))
    }

    override fun broadcast(client: ProxyClient, signed: SignedTx): String {
        val batch = JSONArray().put(rpc(1, "eth_sendRawTransaction", JSONArray().put(signed.raw)))
        val r = try {
            Codec.parseRpcBatch(client.post(network.proxyPath, batch.toString()))
        } catch (e: NetworkUncertainException) {
            throw e  // unreachable is not rejected — must propagate
        } catch (e: ChainException) {
            // A node that already holds this exact signed transaction counts as success, so
            // resubmitting the same SignedTx returns its txid; other chain errors propagate.
            if (!TxCodec.evmAlreadyKnown(e.message)) throw e
            return signed.txid  // the node already has this exact signed transaction
        }
        // A reply without a result is treated as uncertain rather than rejected, since the node
        // may still have accepted the transaction.
        val txid = r[1] ?: throw NetworkUncertainException(Txt.t(R.string.err_incomplete))
        // If the node reports a different hash, the locally computed one is returned.
        return if (txid.equals(signed.txid, ignoreCase = true)) txid else signed.txid
    }

    override fun isKnown(client: ProxyClient, txid: String): Boolean {
        val batch = JSONArray().put(rpc(1, "eth_getTransactionByHash", JSONArray().put(txid)))
        // Only the first reply object is read. An error entry becomes err_tx_query, and a null
        // result reaches evmTxKnown as null.
        val item = JSONArray(client.post(network.proxyPath, batch.toString())).getJSONObject(0)
        if (item.has("error")) throw ChainException(Txt.t(R.string.err_tx_query))
        val tx = if (item.isNull("result")) null else item.get("result").toString()
        return TxCodec.evmTxKnown(tx)
    }

    override fun txStatus(client: ProxyClient, txid: String): TxStatus {
        val batch = JSONArray().put(rpc(1, "eth_getTransactionReceipt", JSONArray().put(txid)))
        val item = JSONArray(client.post(network.proxyPath, batch.toString())).getJSONObject(0)
        if (item.has("error")) throw ChainException(Txt.t(R.string.err_tx_query))
        // While no receipt exists, the result is null and is passed to parseEvmReceipt as the JSON
        // text null.
        val json = if (item.isNull("result")) "null" else item.getJSONObject("result").toString()
        return TxCodec.parseEvmReceipt(json)
    }

    // USDT Transfer logs from and to the address over the last 5000 blocks, with
    // timestamps taken from up to 10 of their blocks.
    protected fun fetchRecentUsdtLogs(client: ProxyClient, address: String, head: Long): List<TxRecord> {
        val transferTopic = "0xddf252ad1be2c89b69c2b068fc378daa952ba7f163c4a11628f55a4df523b3ef"
        // The address is padded to a full ABI word so it can match an indexed topic.
        val padded = "0x" + Codec.abiAddress(address.removePrefix("0x"))
        fun filter(topics: JSONArray): JSONArray = JSONArray().put(
            JSONObject().put("address", network.usdtContract).put("topics", topics)
                .put("fromBlock", "0x" + (head - 5000).coerceAtLeast(0).toString(16)).put("toBlock", "latest")
        )
        // Request 1 puts the address in the first indexed topic, and request 2 puts it in the
        // second, with NULL as a wildcard for the first.
        val reqs = JSONArray()
            .put(rpc(1, "eth_getLogs", filter(JSONArray().put(transferTopic).put(padded))))
            .put(rpc(2, "eth_getLogs", filter(JSONArray().put(transferTopic).put(JSONObject.NULL).put(padded))))
        val resp = JSONArray(client.post(network.proxyPath, reqs.toString()))
        val out = mutableListOf<TxRecord>()
        for (j in 0 until resp.length()) {
            val item = resp.getJSONObject(j)
            // A failed request is skipped, so the result may hold only one direction of transfers.
            if (!item.has("error"))
                out += HistoryCodec.parseTransferLogs(item.getJSONArray("result"), address)
        }
        // At most 10 distinct block numbers, in the order the logs arrived, get a timestamp
        // lookup.
        val blocks = out.map { it.blockNumber }.distinct().take(10)
        if (blocks.isEmpty()) return out
        val blockReqs = JSONArray()
        blocks.forEachIndexed { idx, number ->
            blockReqs.put(rpc(idx + 1, "eth_getBlockByNumber", JSONArray().put("0x" + number.toString(16)).put(false)))
        }
        val times = HashMap<Long, Long>()
        // The timestamp lookup is best effort: if it fails, the logs are still returned with
        // whatever times were collected.
        runCatching {
            val blockResp = JSONArray(client.post(network.proxyPath, blockReqs.toString()))
            for (j in 0 until blockResp.length()) {
                val block = blockResp.getJSONObject(j).optJSONObject("result")
                if (block != null) {
                    // Entries are keyed by the block number the node reports, and seconds are
                    // converted to milliseconds.
                    times[Codec.hexToUint(block.getString("number")).toLong()] =
                        Codec.hexToUint(block.getString("timestamp")).toLong() * 1000
                }
            }
        }
        // Records whose block got no timestamp keep timeMillis 0.
        return HistoryCodec.merge(out.map { it.copy(timeMillis = times[it.blockNumber] ?: 0L) }, emptyList())
    }
}
