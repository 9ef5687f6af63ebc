// Stand-in for an EVM JSON-RPC node behind the app's proxy (BSC, Ethereum; with nodereal's nr_getAssetTransfers)
// and for the ERC-4337 / EIP-7702 relay at /aa/{network}. Every transaction is mined in its own block at once.
package com.bratevan.stub

import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.rlp.RlpEncoder
import org.web3j.rlp.RlpList
import org.web3j.rlp.RlpString
import java.math.BigInteger

class EvmNode(path: String, cfg: JSONObject) : Node(path, cfg) {
    private class RpcError(msg: String, val code: Int = -32000) : Exception(msg)
    private class Transfer(val token: Boolean, val from: String, val to: String, val amount: BigInteger, val tx: String, val block: Block, val index: Int)

    private val chainId = cfg.getLong("chainId")
    private val usdtAddr = key(cfg.getString("usdt"))
    private val gasPrice = BigInteger(cfg.getString("gasPrice"))
    private val usdtGas = cfg.optLong("usdtGas", 51_000)
    private val nonces = HashMap<String, Long>()
    private val blocks = arrayListOf(Block(cfg.optLong("block", 1000), System.currentTimeMillis(), "0x" + hex(keccak(path.toByteArray()))))
    private val blockTxs = HashMap<Long, String>()
    private val txs = HashMap<String, JSONObject>()
    private val receipts = HashMap<String, JSONObject>()
    private val transfers = ArrayList<Transfer>()
    // AA relay state: smart-account nonces, accounts with a delegation, prepared user operations, sent calls.
    private val aaNonces = HashMap<String, BigInteger>()
    private val delegated = HashSet<String>()
    private val prepared = HashMap<String, JSONObject>()
    private val calls = HashMap<String, String>()
    private val paymaster = "0x" + hex(keccak("paymaster$path".toByteArray())).takeLast(40)

    init { seedAccounts() }

    override fun key(a: String): String {
        require(Regex("^0x[0-9a-fA-F]{40}$").matches(a)) { "address" }
        return a.lowercase()
    }

    private fun head() = blocks.last()
    private fun mine(txHash: String): Block {
        val b = Block(head().number + 1, System.currentTimeMillis(), "0x" + hex(keccak((head().id + txHash).toByteArray())))
        blocks += b; blockTxs[b.number] = txHash
        return b
    }
    /**
     * "safe" and "finalized" give the newest block here, while on a real chain they name blocks
     * behind the head.
     */
    private fun block(tag: String?): Block? = when (tag) {
        null, "latest", "pending", "safe", "finalized" -> head()
        "earliest" -> blocks.first()
        else -> uint(tag).toLong().let { n -> blocks.getOrNull((n - blocks.first().number).toInt().takeIf { it >= 0 } ?: -1) }
    }

    override fun handle(method: String, sub: String, query: Map<String, String>, body: String): Any {
        if (sub.isNotEmpty()) throw HttpError(404, "not found")
        val batch = body.trimStart().startsWith("[")
        val reqs = if (batch) JSONArray(body) else JSONArray().put(JSONObject(body))
        val out = JSONArray()
        for (i in 0 until reqs.length()) out.put(answer(reqs.getJSONObject(i)))
        return if (batch) out else out.getJSONObject(0)
    }

    private fun answer(req: JSONObject): JSONObject {
        val r = JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id") ?: JSONObject.NULL)
        return try {
            r.put("result", call(req.getString("method"), req.optJSONArray("params") ?: JSONArray()) ?: JSONObject.NULL)
        } catch (e: RpcError) {
            r.put("error", JSONObject().put("code", e.code).put("message", e.message))
        } catch (e: IllegalArgumentException) {
            r.put("error", JSONObject().put("code", -32602).put("message", "invalid argument: ${e.message}"))
        }
    }

    /**
     * Block tags passed to eth_getBalance, eth_getTransactionCount and eth_call are ignored here,
     * and answers come from the current state, while a real node answers for the block asked for.
     * eth_getBlockByNumber likewise ignores the full-transactions flag and lists only hashes.
     */
    private fun call(m: String, p: JSONArray): Any? = when (m) {
        "eth_chainId" -> qty(chainId)
        "eth_blockNumber" -> qty(head().number)
        "eth_gasPrice" -> qty(gasPrice)
        "eth_getBalance" -> qty(bal(native, key(p.getString(0))))
        "eth_getTransactionCount" -> qty(nonces[key(p.getString(0))] ?: 0L)
        "eth_call" -> p.getJSONObject(0).let { c ->
            val data = c.optString("data", c.optString("input")).removePrefix("0x")
            // Only balanceOf on the USDT contract is answered; any other eth_call gives "0x" here,
            // while a real node runs the contract code and returns its output or a revert.
            if (key(c.getString("to")) == usdtAddr && data.startsWith("70a08231") && data.length == 72)
                "0x" + word(bal(usdt, key("0x" + data.takeLast(40))))
            else "0x"
        }
        "eth_estimateGas" -> qty(estimate(p.getJSONObject(0)))
        "eth_sendRawTransaction" -> send(p.getString(0))
        "eth_getTransactionByHash" -> txs[p.getString(0).lowercase()]
        "eth_getTransactionReceipt" -> receipts[p.getString(0).lowercase()]
        "eth_getBlockByNumber" -> block(p.optString(0))?.let { b ->
            JSONObject().put("number", qty(b.number)).put("hash", b.id).put("timestamp", qty(b.timeMs / 1000))
                .put("parentHash", block(qty(b.number - 1))?.id ?: ("0x" + "0".repeat(64)))
                .put("transactions", JSONArray().apply { blockTxs[b.number]?.let { put(it) } })
        }
        "eth_getLogs" -> logs(p.getJSONObject(0))
        "nr_getAssetTransfers" -> assetTransfers(p.getJSONObject(0))
        else -> throw RpcError("the method $m does not exist/is not available", -32601)
    }

    /** transfer(address,uint256) calldata → (recipient key, amount), or null. */
    private fun transferArgs(data: String): Pair<String, BigInteger>? =
        if (data.length == 136 && data.startsWith("a9059cbb")) ("0x" + data.substring(32, 72)) to BigInteger(data.substring(72), 16) else null

    /**
     * Gas is not simulated. A call without data gives 21000, a USDT transfer gives the configured
     * usdtGas, and any other call with data fails as a revert, while a real node executes the call
     * to measure its gas.
     */
    private fun estimate(c: JSONObject): Long {
        val from = key(c.getString("from")); val to = key(c.getString("to"))
        val data = c.optString("data", c.optString("input")).removePrefix("0x")
        val value = uint(c.optString("value"))
        if (bal(native, from) < value) throw RpcError("insufficient funds for transfer")
        if (data.isEmpty()) return 21_000
        val t = transferArgs(data)
        if (to != usdtAddr || t == null) throw RpcError("execution reverted", 3)
        if (bal(usdt, from) < t.second) throw RpcError("execution reverted: transfer amount exceeds balance", 3)
        return usdtGas
    }

    private fun send(raw: String): String {
        val hash = "0x" + hex(keccak(unhex(raw)))
        if (hash in txs) throw RpcError("already known")
        val t = TransactionDecoder.decode(raw) as? SignedRawTransaction ?: throw RpcError("transaction not signed")
        if (t.chainId != chainId) throw RpcError("invalid chain id for signer")
        val from = t.from.lowercase()
        val nonce = nonces[from] ?: 0L
        if (t.nonce < BigInteger.valueOf(nonce)) throw RpcError("nonce too low: next nonce $nonce, tx nonce ${t.nonce}")
        if (t.nonce > BigInteger.valueOf(nonce)) throw RpcError("nonce too high: next nonce $nonce, tx nonce ${t.nonce}")
        if (t.gasLimit < BigInteger.valueOf(21_000)) throw RpcError("intrinsic gas too low")
        if (t.gasPrice < gasPrice) throw RpcError("transaction underpriced")
        val cost = t.gasLimit * t.gasPrice + t.value
        if (bal(native, from) < cost) throw RpcError("insufficient funds for gas * price + value: balance ${bal(native, from)}, tx cost $cost")
        // A transaction without a recipient is refused here, while a real node accepts it as a
        // contract deployment.
        val to = key(t.to ?: throw RpcError("contract creation is not served")); val data = (t.data ?: "").removePrefix("0x")
        val args = transferArgs(data)
        // Execution: a plain value transfer, a USDT transfer (reverts without the tokens or the gas), or a revert.
        val (ok, used) = when {
            data.isEmpty() -> true to 21_000L
            // Data sent to any address other than the USDT contract reverts here, while on a real
            // chain a call to an address without code succeeds and a contract runs its own code.
            to != usdtAddr || args == null || t.value.signum() != 0 -> false to minOf(t.gasLimit.toLong(), 30_000L)
            t.gasLimit < BigInteger.valueOf(usdtGas) -> false to t.gasLimit.toLong()
            else -> (bal(usdt, from) >= args.second) to usdtGas
        }
        val b = mine(hash)
        add(native, from, -(t.gasPrice * BigInteger.valueOf(used)))
        nonces[from] = nonce + 1
        val moved = ArrayList<Transfer>()
        if (ok && data.isEmpty()) {
            add(native, from, -t.value); add(native, to, t.value)
            moved += Transfer(false, from, to, t.value, hash, b, 0)
        } else if (ok) {
            add(usdt, from, -args!!.second); add(usdt, key(args.first), args.second)
            moved += Transfer(true, from, key(args.first), args.second, hash, b, 0)
        }
        record(hash, b, from, to, t.nonce, t.value, t.gasLimit, t.gasPrice, "0x$data", ok, used, moved)
        return hash
    }

    private fun record(hash: String, b: Block, from: String, to: String, nonce: BigInteger, value: BigInteger, gas: BigInteger,
                       price: BigInteger, input: String, ok: Boolean, used: Long, moved: List<Transfer>) {
        transfers += moved
        // Every transaction is recorded with type "0x0", while a real node reports each
        // transaction's own envelope type.
        txs[hash] = JSONObject().put("hash", hash).put("from", from).put("to", to).put("nonce", qty(nonce)).put("value", qty(value))
            .put("gas", qty(gas)).put("gasPrice", qty(price)).put("input", input).put("blockNumber", qty(b.number))
            .put("blockHash", b.id).put("transactionIndex", "0x0").put("type", "0x0").put("chainId", qty(chainId))
        receipts[hash] = JSONObject().put("transactionHash", hash).put("status", if (ok) "0x1" else "0x0")
            .put("gasUsed", qty(used)).put("cumulativeGasUsed", qty(used)).put("effectiveGasPrice", qty(price))
            .put("blockNumber", qty(b.number)).put("blockHash", b.id).put("from", from).put("to", to)
            .put("transactionIndex", "0x0").put("type", "0x0").put("contractAddress", JSONObject.NULL)
            .put("logs", JSONArray().apply { moved.filter { it.token }.forEach { put(log(it)) } })
    }

    private fun pad(a: String) = "0x" + a.removePrefix("0x").padStart(64, '0')
    private fun log(t: Transfer) = JSONObject().put("address", usdtAddr)
        .put("topics", JSONArray().put(TRANSFER_TOPIC).put(pad(t.from)).put(pad(t.to)))
        .put("data", "0x" + word(t.amount)).put("blockNumber", qty(t.block.number)).put("blockHash", t.block.id)
        .put("transactionHash", t.tx).put("transactionIndex", "0x0").put("logIndex", qty(t.index.toLong())).put("removed", false)

    private fun range(f: JSONObject, k: String, dflt: Long): Long =
        if (f.has(k)) (block(f.getString(k))?.number ?: uint(f.getString(k)).toLong()) else dflt

    private fun logs(f: JSONObject): JSONArray {
        val addrs = when (val a = f.opt("address")) { is String -> listOf(a.lowercase()); is JSONArray -> a.strings().map { it.lowercase() }; else -> null }
        val topics = f.optJSONArray("topics") ?: JSONArray()
        val lo = range(f, "fromBlock", head().number); val hi = range(f, "toBlock", head().number)
        val out = JSONArray()
        for (t in transfers) {
            if (!t.token || t.block.number !in lo..hi || (addrs != null && usdtAddr !in addrs)) continue
            val have = listOf(TRANSFER_TOPIC, pad(t.from), pad(t.to))
            val match = (0 until topics.length()).all { i ->
                when (val want = topics.opt(i)) {
                    null, JSONObject.NULL -> true
                    is JSONArray -> have.getOrNull(i) in want.strings().map { it.lowercase() }
                    else -> have.getOrNull(i) == want.toString().lowercase()
                }
            }
            if (match) out.put(log(t))
        }
        return out
    }

    /** nodereal's nr_getAssetTransfers: `{transfers: [...]}` newest first (or oldest with order "asc"). */
    private fun assetTransfers(f: JSONObject): JSONObject {
        val cats = f.optJSONArray("category")?.strings() ?: listOf("external", "20")
        val contracts = f.optJSONArray("contractAddresses")?.strings()?.map { it.lowercase() }
        val from = f.optString("fromAddress").lowercase(); val to = f.optString("toAddress").lowercase()
        val lo = range(f, "fromBlock", 0); val hi = range(f, "toBlock", head().number)
        var list = transfers.filter { t ->
            (if (t.token) "20" in cats && (contracts == null || usdtAddr in contracts) else "external" in cats) &&
                (from.isEmpty() || t.from == from) && (to.isEmpty() || t.to == to) && t.block.number in lo..hi
        }.sortedBy { it.block.number }
        if (f.optString("order", "desc") != "asc") list = list.reversed()
        val out = JSONArray()
        for (t in list.take(uint(f.optString("maxCount", "0x3e8")).toInt())) {
            val r = receipts.getValue(t.tx)
            out.put(JSONObject().put("category", if (t.token) "20" else "external").put("blockNum", qty(t.block.number))
                .put("from", t.from).put("to", t.to).put("value", qty(t.amount)).put("asset", if (t.token) "USDT" else cfg.optString("symbol"))
                .put("hash", t.tx).put("blockTimeStamp", t.block.timeMs / 1000).put("decimal", if (t.token) cfg.optInt("usdtDecimals", 18) else 18)
                .put("contractAddress", if (t.token) usdtAddr else "").put("gasPrice", uint(r.getString("effectiveGasPrice")))
                .put("gasUsed", uint(r.getString("gasUsed"))).put("receiptsStatus", 1))
        }
        return JSONObject().put("transfers", out)
    }

    // ---- AA relay: /aa/{network} --------------------------------------------------------------------------

    fun aa(body: JSONObject): JSONObject {
        val rpc = body.getJSONObject("rpc"); val p = rpc.optJSONArray("params") ?: JSONArray()
        val r = JSONObject().put("jsonrpc", "2.0").put("id", 1)
        return try {
            r.put("result", when (rpc.getString("method")) {
                "wallet_prepareCalls" -> prepareCalls(p.getJSONObject(0), takeQuote(body.optJSONObject("quote"), "sponsor"))
                "wallet_sendPreparedCalls" -> sendPreparedCalls(p.getJSONObject(0), body.optJSONObject("quote"))
                "wallet_getCallsStatus" -> callsStatus(p.getString(0))
                else -> throw RpcError("method not supported", -32601)
            })
        } catch (e: RpcError) {
            r.put("error", JSONObject().put("code", e.code).put("message", e.message))
        }
    }

    private fun transferData(to: String, amount: BigInteger) = "a9059cbb" + key(to).removePrefix("0x").padStart(64, '0') + word(amount)

    private fun prepareCalls(c: JSONObject, q: JSONObject): Any {
        val from = key(c.getString("from"))
        if (from != key(q.getString("from"))) throw RpcError("from does not match the quote")
        if (uint(c.getString("chainId")).toLong() != chainId) throw RpcError("unsupported chain")
        val amount = BigInteger(q.getString("amount")); val fee = BigInteger(q.getString("fee"))
        val want = listOf(transferData(q.getString("to"), amount), transferData(q.getString("feeRecipient"), fee))
        val cs = c.getJSONArray("calls")
        if (cs.length() != 2 || (0..1).any { key(cs.getJSONObject(it).getString("to")) != usdtAddr ||
                cs.getJSONObject(it).getString("data").removePrefix("0x").lowercase() != want[it] })
            throw RpcError("calls do not match the quote")
        if (bal(usdt, from) < amount + fee) throw RpcError("execution reverted: transfer amount exceeds balance", 3)
        val data = JSONObject().put("sender", c.getString("from")).put("nonce", qty(aaNonces[from] ?: BigInteger.ZERO))
            .put("callData", "0x" + executeBatch(usdtAddr, want)).put("callGasLimit", "0x30d40")
            .put("verificationGasLimit", "0x249f0").put("preVerificationGas", "0xc350")
            .put("maxFeePerGas", qty(gasPrice)).put("maxPriorityFeePerGas", qty(gasPrice)).put("paymaster", paymaster)
            .put("paymasterVerificationGasLimit", "0x186a0").put("paymasterPostOpGasLimit", "0x1").put("paymasterData", "0x")
        val hash = hex(userOpHash(data))
        prepared[hash] = JSONObject().put("quote", q.getString("id")).put("from", from)
        val op = JSONObject().put("type", "user-operation-v070").put("chainId", qty(chainId)).put("data", data)
            .put("feePayment", JSONObject().put("sponsored", true))
            .put("signatureRequest", JSONObject().put("type", "personal_sign").put("data", JSONObject().put("raw", "0x$hash")))
        if (from in delegated) return op
        val auth = JSONObject().put("type", "authorization").put("chainId", qty(chainId))
            .put("data", JSONObject().put("address", sponsor!!.getString("delegate")).put("nonce", qty(nonces[from] ?: 0L)))
        return JSONObject().put("type", "array").put("data", JSONArray().put(op).put(auth))
    }

    private fun sendPreparedCalls(p: JSONObject, quote: JSONObject?): Any {
        val items = if (p.optString("type") == "array") p.getJSONArray("data") else JSONArray().put(p)
        val all = (0 until items.length()).map { items.getJSONObject(it) }
        val op = all.firstOrNull { it.optString("type") == "user-operation-v070" } ?: throw RpcError("no user operation")
        val auth = all.firstOrNull { it.optString("type") == "authorization" }
        val data = op.getJSONObject("data")
        val opHash = userOpHash(data); val id = "0x" + hex(opHash)
        if (id in calls) throw RpcError("AA25 invalid account nonce")
        val prep = prepared[hex(opHash)] ?: throw RpcError("unknown user operation")
        val q = takeQuote(quote, "sponsor")
        if (q.getString("id") != prep.getString("quote")) throw RpcError("quote does not match the operation")
        val sender = prep.getString("from")
        fun sig(item: JSONObject) = unhex(item.getJSONObject("signature").getString("data"))
        val personal = keccak("\u0019Ethereum Signed Message:\n32".toByteArray() + opHash)
        if ("0x" + recover(personal, sig(op)) != sender) throw RpcError("AA24 signature error")
        if (auth != null) {
            val ad = auth.getJSONObject("data"); val n = uint(ad.getString("nonce"))
            val h = keccak(byteArrayOf(5) + RlpEncoder.encode(RlpList(RlpString.create(BigInteger.valueOf(chainId)),
                RlpString.create(unhex(ad.getString("address"))), RlpString.create(n))))
            if ("0x" + recover(h, sig(auth)) != sender) throw RpcError("invalid authorization signature")
            if (n != BigInteger.valueOf(nonces[sender] ?: 0L)) throw RpcError("invalid authorization nonce")
            if (ad.getString("address").lowercase() != sponsor!!.getString("delegate").lowercase()) throw RpcError("delegate not supported")
        } else if (sender !in delegated) throw RpcError("AA20 account not deployed")
        if (uint(data.getString("nonce")) != (aaNonces[sender] ?: BigInteger.ZERO)) throw RpcError("AA25 invalid account nonce")
        val amount = BigInteger(q.getString("amount")); val fee = BigInteger(q.getString("fee"))
        if (bal(usdt, sender) < amount + fee) throw RpcError("execution reverted: transfer amount exceeds balance", 3)
        // The bundle: the delegation (it takes the account's nonce), then both transfers, gas paid by the paymaster.
        if (auth != null) { delegated += sender; nonces[sender] = (nonces[sender] ?: 0L) + 1 }
        aaNonces[sender] = (aaNonces[sender] ?: BigInteger.ZERO) + BigInteger.ONE
        val tx = "0x" + hex(keccak(opHash + head().id.toByteArray()))
        val b = mine(tx)
        val to = key(q.getString("to")); val rec = key(q.getString("feeRecipient"))
        add(usdt, sender, -(amount + fee)); add(usdt, to, amount); add(usdt, rec, fee)
        record(tx, b, paymaster, ENTRYPOINT, BigInteger.ZERO, BigInteger.ZERO, BigInteger.valueOf(300_000), gasPrice,
            "0x765e827f", true, 150_000, listOf(Transfer(true, sender, to, amount, tx, b, 0), Transfer(true, sender, rec, fee, tx, b, 1)))
        calls[id] = tx
        StubServer.quotes.remove(q.getString("id"))
        return JSONObject().put("preparedCallIds", JSONArray().put(id))
    }

    private fun callsStatus(id: String): Any {
        val tx = calls[id.lowercase()] ?: throw RpcError("unknown call id")
        val r = receipts.getValue(tx)
        return JSONObject().put("id", id).put("status", if (r.getString("status") == "0x1") 200 else 500)
            .put("receipts", JSONArray().put(JSONObject().put("transactionHash", tx).put("status", r.getString("status"))
                .put("blockNumber", r.getString("blockNumber")).put("gasUsed", r.getString("gasUsed"))))
    }

    /** executeBatch((address,uint256,bytes)[]) calldata, every call to [target] with value 0. */
    private fun executeBatch(target: String, datas: List<String>): String {
        val tails = datas.map { d ->
            val n = d.length / 2
            target.removePrefix("0x").padStart(64, '0') + word(BigInteger.ZERO) + word(BigInteger.valueOf(96)) +
                word(BigInteger.valueOf(n.toLong())) + d.padEnd((n + 31) / 32 * 64, '0')
        }
        var off = 32L * datas.size
        val heads = tails.joinToString("") { t -> word(BigInteger.valueOf(off)).also { off += t.length / 2 } }
        return "34fcd5be" + word(BigInteger.valueOf(32)) + word(BigInteger.valueOf(datas.size.toLong())) + heads + tails.joinToString("")
    }

    /** ERC-4337 v0.7 userOpHash of a packed user operation on this chain. */
    private fun userOpHash(op: JSONObject): ByteArray {
        fun b(k: String) = op.optString(k, "").let { if (it.isEmpty() || it == "null" || it == "0x") ByteArray(0) else unhex(it) }
        fun u(k: String) = uint(op.optString(k))
        fun u128(n: BigInteger) = unhex(n.toString(16).padStart(32, '0'))
        val initCode = if (b("factory").isEmpty()) ByteArray(0) else b("factory") + b("factoryData")
        val pmData = if (b("paymaster").isEmpty()) ByteArray(0)
            else b("paymaster") + u128(u("paymasterVerificationGasLimit")) + u128(u("paymasterPostOpGasLimit")) + b("paymasterData")
        val packed = unhex(op.getString("sender").removePrefix("0x").padStart(64, '0')) + unhex(word(u("nonce"))) +
            keccak(initCode) + keccak(b("callData")) + u128(u("verificationGasLimit")) + u128(u("callGasLimit")) +
            unhex(word(u("preVerificationGas"))) + u128(u("maxPriorityFeePerGas")) + u128(u("maxFeePerGas")) + keccak(pmData)
        return keccak(keccak(packed) + unhex(ENTRYPOINT.removePrefix("0x").padStart(64, '0')) + unhex(word(BigInteger.valueOf(chainId))))
    }

    companion object {
        const val TRANSFER_TOPIC = "0xddf252ad1be2c89b69c2b068fc378daa952ba7f163c4a11628f55a4df523b3ef"
        /** The ERC-4337 v0.7 EntryPoint. */
        const val ENTRYPOINT = "0x0000000071727de22e5e9d8baf0edac6f37da032"
    }
}
