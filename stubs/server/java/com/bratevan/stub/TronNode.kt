// Stand-in for a TRON full node's HTTP API and TronGrid's v1 account lists behind the app's proxy, and for the
// TRON fee sponsor (/tron-sponsor) and energy rent (/tron-rent) relays. Every transaction is mined in its own block.
package com.bratevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.math.BigInteger

/**
 * Keeps one TRON network's ledger in memory and answers the node and TronGrid paths that
 * StubServer.proxy routes here, plus the sponsor and rent submits. A broadcast or relay submit
 * first runs decode, which parses raw_data_hex and checks for a duplicate, the signature, TaPoS
 * and expiry. It then runs execute, which charges bandwidth, energy and account-creation fees,
 * moves balances and records the result in done. Lookups and the v1 lists read only done and
 * blocks. Balances, exists, the resource maps and blocks are shared by all of these, and quotes
 * stay in StubServer.quotes until a submit uses them.
 */
class TronNode(path: String, cfg: JSONObject) : Node(path, cfg) {
    /** A broadcast refused by the node: its `code` and message. */
    class Refused(val code: String, msg: String) : Exception(msg)

    /** A decoded, signature-checked transaction. [kind] 1 = TransferContract, 31 = TriggerSmartContract. */
    class Tx(val id: String, val json: JSONObject, val raw: ByteArray, val kind: Int, val owner: String, val to: String,
             val amount: BigInteger, val data: String, val feeLimit: Long, val rawJson: JSONObject)

    private class Done(val tx: Tx, val block: Block, val ok: Boolean, val fee: Long, val info: JSONObject)

    private val usdtAddr = key(cfg.getString("usdt"))
    private val energyFee = cfg.optLong("energyFee", 420)
    private val txFee = cfg.optLong("transactionFee", 1000)
    private val createFee = cfg.optLong("createAccountFee", 100_000)
    private val newAccountFee = cfg.optLong("createNewAccountFee", 1_000_000)
    private val freeNet = cfg.optLong("freeNet", 600)
    /** Activated accounts: a TRX transfer in activates one. */
    internal val exists = HashSet<String>()
    /**
     * Used bandwidth and energy only ever grow here, unlike TRON, where used free bandwidth and
     * consumed energy recover over a 24-hour window.
     */
    private val netUsed = HashMap<String, Long>()
    private val energyLimit = HashMap<String, Long>()
    private val energyUsed = HashMap<String, Long>()
    private val blocks = ArrayList<Pair<Block, JSONObject>>()
    private val done = LinkedHashMap<String, Done>()

    init {
        seedAccounts(); exists += native.keys
        mineBlock(cfg.optLong("block", 60_000_000), ByteArray(32))
    }

    override fun key(a: String): String =
        if (a.length == 42 && a.startsWith("41")) b58check(unhex(a)) else { unb58check(a); a }

    private fun hex41(a: String) = hex(unb58check(a))

    // ---- blocks ------------------------------------------------------------------------------------------

    private fun head() = blocks.last().first

    /** A block whose id is its number (8 bytes) and the tail of sha256 of its BlockHeader.raw, as TRON makes it. */
    private fun mineBlock(number: Long, parent: ByteArray): Block {
        val time = maxOf(System.currentTimeMillis(), if (blocks.isEmpty()) 0 else head().timeMs + 1)
        // The witness is one fixed address, and txTrieRoot is sha256 of the block number, unlike
        // TRON, where it is the Merkle root of the block's transactions.
        val root = sha256(number.toString().toByteArray()); val witness = unhex("41" + "ab".repeat(20))
        val raw = Pb().long(1, time).bytes(2, root).bytes(3, parent).long(7, number).bytes(9, witness).long(10, 30).out()
        val id = hex(BigInteger.valueOf(number).toByteArray().let { ByteArray(8 - it.size) + it } + sha256(raw).copyOfRange(8, 32))
        val b = Block(number, time, id)
        blocks += b to JSONObject().put("blockID", id).put("block_header", JSONObject().put("raw_data", JSONObject()
            .put("number", number).put("txTrieRoot", hex(root)).put("witness_address", hex(witness))
            .put("parentHash", hex(parent)).put("version", 30).put("timestamp", time)).put("witness_signature", ""))
        return b
    }
    private fun mine() = mineBlock(head().number + 1, unhex(head().id))

    // ---- HTTP API ----------------------------------------------------------------------------------------

    override fun handle(method: String, sub: String, query: Map<String, String>, body: String): Any {
        val j = if (body.isBlank()) JSONObject() else JSONObject(body)
        fun addr(k: String) = key(j.getString(k))
        if (sub.startsWith("v1/accounts/")) {
            val parts = sub.removePrefix("v1/accounts/").split('/')
            val a = try { key(parts[0]) } catch (e: IllegalArgumentException) { throw HttpError(400, "bad address") }
            val limit = query["limit"]?.toIntOrNull() ?: 20
            return when (parts.drop(1)) {
                listOf("transactions") -> v1Transactions(a, limit)
                listOf("transactions", "trc20") -> v1Trc20(a, limit, query["contract_address"])
                else -> throw HttpError(404, "not found")
            }
        }
        // A TRON node makes a block about every 3 s on its own. Here a new, empty block appears
        // only when getnowblock is polled more than 3 s after the head, or when a transaction
        // runs. getchainparameters lists only four of TRON's many chain parameters.
        return when (sub) {
            "wallet/getnowblock" -> { if (System.currentTimeMillis() - head().timeMs > 3000) mine(); blocks.last().second }
            "wallet/getchainparameters" -> JSONObject().put("chainParameter", JSONArray()
                .put(JSONObject().put("key", "getTransactionFee").put("value", txFee))
                .put(JSONObject().put("key", "getEnergyFee").put("value", energyFee))
                .put(JSONObject().put("key", "getCreateAccountFee").put("value", createFee))
                .put(JSONObject().put("key", "getCreateNewAccountFeeInSystemContract").put("value", newAccountFee)))
            "wallet/getaccount" -> addr("address").let { a ->
                if (a !in exists) JSONObject()
                else JSONObject().put("address", a).put("balance", bal(native, a)).put("create_time", blocks.first().first.timeMs)
            }
            "wallet/getaccountresource" -> addr("address").let { a ->
                if (a !in exists) JSONObject()
                else JSONObject().put("freeNetLimit", freeNet).put("freeNetUsed", netUsed[a] ?: 0)
                    .put("EnergyLimit", energyLimit[a] ?: 0).put("EnergyUsed", energyUsed[a] ?: 0)
            }
            "wallet/getcontract" -> if (addr("value") != usdtAddr) JSONObject() else JSONObject().put("contract_address", usdtAddr)
                .put("origin_address", cfg.optString("usdtOwner", usdtAddr)).put("consume_user_resource_percent", 100)
                .put("origin_energy_limit", 10_000_000).put("name", "TetherToken")
            "wallet/triggerconstantcontract" -> constant(addr("owner_address"), addr("contract_address"),
                j.getString("function_selector"), j.optString("parameter"))
            "wallet/broadcasttransaction" -> try {
                JSONObject().put("result", true).put("txid", execute(decode(j), false).tx.id)
            } catch (e: Refused) {
                JSONObject().put("code", e.code).put("message", hex((e.message ?: "").toByteArray())).apply {
                    runCatching { put("txid", j.getString("txID")) }
                }
            }
            "wallet/gettransactionbyid" -> done[j.getString("value").lowercase()]?.let { d ->
                JSONObject(d.tx.json.toString()).put("txID", d.tx.id).put("raw_data", d.tx.rawJson)
                    .put("ret", JSONArray().put(JSONObject().put("contractRet", contractRet(d))))
            } ?: JSONObject()
            "wallet/gettransactioninfobyid" -> done[j.getString("value").lowercase()]?.info ?: JSONObject()
            else -> throw HttpError(404, "not found")
        }
    }

    private fun contractRet(d: Done) = if (d.tx.kind == 1) "SUCCESS" else d.info.getJSONObject("receipt").getString("result")

    private fun word40(param: String, at: Int) = "41" + param.substring(at + 24, at + 64)

    /** Energy a USDT transfer to [to] uses: more when the recipient holds none yet. */
    private fun transferEnergy(to: String) =
        if (bal(usdt, to).signum() > 0) cfg.optLong("trc20Energy", 64_285) else cfg.optLong("trc20EnergyNewHolder", 130_285)

    private fun constant(owner: String, contract: String, selector: String, param: String): JSONObject {
        val r = JSONObject()
        if (contract != usdtAddr) return r.put("result", JSONObject().put("result", false).put("message", hex("no contract".toByteArray())))
        val (ok, out, energy) = when (selector) {
            "balanceOf(address)" -> Triple(true, word(bal(usdt, key(word40(param, 0)))), 1_000L)
            "transfer(address,uint256)" -> {
                val to = key(word40(param, 0)); val amount = BigInteger(param.substring(64, 128), 16)
                val ok = bal(usdt, owner) >= amount && owner in exists
                Triple(ok, word(if (ok) BigInteger.ONE else BigInteger.ZERO), if (ok) transferEnergy(to) else 700L)
            }
            "decimals()" -> Triple(true, word(BigInteger.valueOf(6)), 300L)
            else -> Triple(false, "", 0L)
        }
        return r.put("result", JSONObject().put("result", true)).put("energy_used", energy).put("constant_result", JSONArray().put(out))
            .put("transaction", JSONObject().put("ret", JSONArray().put(JSONObject().put("contractRet", if (ok) "SUCCESS" else "REVERT"))))
    }

    // ---- transactions --------------------------------------------------------------------------------------

    /** Parses raw_data_hex and checks the signature, TaPoS reference, expiry and duplicates. */
    fun decode(j: JSONObject): Tx {
        val raw = unhex(j.getString("raw_data_hex"))
        val id = hex(sha256(raw))
        if (id in done) throw Refused("DUP_TRANSACTION_ERROR", "dup transaction")
        return try { decode(j, raw, id) } catch (e: RuntimeException) { throw Refused("PROTOBUF_ERROR", "malformed transaction") }
    }

    private fun decode(j: JSONObject, raw: ByteArray, id: String): Tx {
        val f = Pb.parse(raw)
        val contract = Pb.parse(f.bytes(11) ?: throw Refused("CONTRACT_VALIDATE_ERROR", "no contract"))
        val kind = contract.long(1).toInt()
        val any = Pb.parse(contract.bytes(2)!!); val c = Pb.parse(any.bytes(2)!!)
        val owner = hex(c.bytes(1)!!)
        val sigs = j.optJSONArray("signature")
        // Only the first signature is recovered and compared with the owner address, unlike TRON,
        // which checks the account's permission, its signer weights and its threshold.
        val signer = try { "41" + recover(unhex(id), unhex(sigs!!.getString(0))) } catch (e: Exception) { "" }
        if (signer != owner) throw Refused("SIGERROR", "Validate signature error: signature does not match the owner address")
        val refNum = BigInteger(1, f.bytes(1)!!).toLong(); val refHash = hex(f.bytes(4)!!)
        if (blocks.none { (b, _) -> (b.number and 0xffff) == refNum && b.id.substring(16, 32) == refHash })
            throw Refused("TAPOS_ERROR", "Tapos check error")
        val exp = f.long(8); val now = System.currentTimeMillis()
        if (exp <= now || exp > head().timeMs + 24 * 3600_000L) throw Refused("TRANSACTION_EXPIRATION_ERROR", "transaction expired")
        val rawJson = JSONObject().put("ref_block_bytes", hex(f.bytes(1)!!)).put("ref_block_hash", refHash)
            .put("expiration", exp).put("timestamp", f.long(14))
        val value = JSONObject().put("owner_address", owner)
        // Only TransferContract and USDT transfer(address,uint256) calls are accepted, unlike a
        // TRON node, which takes many more contract types and calls to any contract.
        val tx = when (kind) {
            1 -> {
                value.put("to_address", hex(c.bytes(2)!!)).put("amount", c.long(3))
                Tx(id, j, raw, 1, key(owner), key(hex(c.bytes(2)!!)), BigInteger.valueOf(c.long(3)), "", 0, rawJson)
            }
            31 -> {
                val data = hex(c.bytes(4) ?: ByteArray(0))
                value.put("contract_address", hex(c.bytes(2)!!)).put("data", data)
                if (key(hex(c.bytes(2)!!)) != usdtAddr) throw Refused("CONTRACT_VALIDATE_ERROR", "No contract or not a smart contract")
                if (data.length != 136 || !data.startsWith("a9059cbb")) throw Refused("CONTRACT_VALIDATE_ERROR", "only USDT transfer is served")
                Tx(id, j, raw, 31, key(owner), key(word40(data, 8)), BigInteger(data.substring(72), 16), data, f.long(18), rawJson.put("fee_limit", f.long(18)))
            }
            else -> throw Refused("CONTRACT_VALIDATE_ERROR", "contract type $kind is not served")
        }
        val type = if (kind == 1) "TransferContract" else "TriggerSmartContract"
        rawJson.put("contract", JSONArray().put(JSONObject().put("type", type).put("parameter",
            JSONObject().put("type_url", "type.googleapis.com/protocol.$type").put("value", value))))
        return tx
    }

    /**
     * Executes a decoded [t] and mines it. [sponsored]: the relay delegates the energy and bandwidth, so the owner
     * burns no TRX. Validation failures throw [Refused]; a failed contract call is recorded as FAILED.
     */
    private fun execute(t: Tx, sponsored: Boolean): Done {
        val o = t.owner
        if (o !in exists) throw Refused("CONTRACT_VALIDATE_ERROR", "Validate ${if (t.kind == 1) "TransferContract" else "TriggerSmartContract"} error, no OwnerAccount.")
        val bytes = t.raw.size + 134L
        var fee = 0L; var bwBurn = 0L
        val info = JSONObject().put("id", t.id)
        val receipt = JSONObject()
        if (t.kind == 1) {
            if (t.amount.signum() <= 0) throw Refused("CONTRACT_VALIDATE_ERROR", "Amount must be greater than 0.")
            if (t.to == o) throw Refused("CONTRACT_VALIDATE_ERROR", "Cannot transfer TRX to yourself.")
        }
        val create = t.kind == 1 && t.to !in exists
        val freeBw = !create && !sponsored && freeNet - (netUsed[o] ?: 0) >= bytes
        if (create) fee += newAccountFee + createFee
        else if (!sponsored && !freeBw) bwBurn = bytes * txFee
        fee += bwBurn
        if (t.kind == 1 && bal(native, o) < t.amount + BigInteger.valueOf(fee))
            throw Refused("CONTRACT_VALIDATE_ERROR", "Validate TransferContract error, balance is not sufficient.")
        if (bal(native, o) < BigInteger.valueOf(fee)) throw Refused("BANDWITH_ERROR", "Account resource insufficient error.")
        if (freeBw) netUsed[o] = (netUsed[o] ?: 0) + bytes
        var ok = true
        if (t.kind == 1) {
            add(native, o, -t.amount); add(native, t.to, t.amount); exists += t.to
            receipt.put(if (bwBurn > 0 || create) "net_fee" else "net_usage", if (bwBurn > 0 || create) fee else bytes)
        } else {
            val need = if (bal(usdt, o) >= t.amount) transferEnergy(t.to) else 700L
            val own = if (sponsored) need else minOf(need, (energyLimit[o] ?: 0) - (energyUsed[o] ?: 0)).coerceAtLeast(0)
            energyUsed[o] = (energyUsed[o] ?: 0) + if (sponsored) 0 else own
            val burn = (need - own) * energyFee
            val result = when {
                burn > t.feeLimit || burn > bal(native, o).toLong() - fee -> "OUT_OF_ENERGY"
                bal(usdt, o) < t.amount -> "REVERT"
                else -> "SUCCESS"
            }
            ok = result == "SUCCESS"
            fee += if (result == "OUT_OF_ENERGY") minOf(t.feeLimit, bal(native, o).toLong() - fee) else burn
            if (ok) { add(usdt, o, -t.amount); add(usdt, t.to, t.amount) }
            else info.put("result", "FAILED").put("resMessage", hex(result.lowercase().toByteArray()))
            receipt.put("energy_usage_total", need).put("energy_usage", own).put("energy_fee", burn).put("result", result)
                .put(if (bwBurn > 0) "net_fee" else "net_usage", if (bwBurn > 0) bwBurn else bytes)
            info.put("contract_address", hex41(usdtAddr)).put("contractResult", JSONArray().put(if (ok) word(BigInteger.ONE) else ""))
        }
        add(native, o, BigInteger.valueOf(-fee))
        val b = mine()
        info.put("blockNumber", b.number).put("blockTimeStamp", b.timeMs).put("receipt", receipt)
        if (fee > 0) info.put("fee", fee)
        return Done(t, b, ok, fee, info).also { done[t.id] = it }
    }

    // ---- TronGrid v1 lists -------------------------------------------------------------------------------

    private fun v1(list: List<JSONObject>, limit: Int) = JSONObject().put("data", JSONArray(list.take(limit))).put("success", true)
        .put("meta", JSONObject().put("at", System.currentTimeMillis()).put("page_size", minOf(limit, list.size)))

    /**
     * Only the limit parameter is read: TronGrid's other filters and its fingerprint paging are
     * not served, and meta never carries a fingerprint, so a caller can only ever see the newest
     * entries.
     */
    private fun v1Transactions(a: String, limit: Int) = v1(done.values.reversed().filter { it.tx.owner == a || (it.tx.kind == 1 && it.tx.to == a) }.map { d ->
        JSONObject().put("txID", d.tx.id).put("blockNumber", d.block.number).put("block_timestamp", d.block.timeMs)
            .put("raw_data", d.tx.rawJson).put("raw_data_hex", d.tx.json.getString("raw_data_hex"))
            .put("signature", d.tx.json.getJSONArray("signature")).put("energy_fee", d.info.getJSONObject("receipt").optLong("energy_fee"))
            .put("net_fee", d.info.getJSONObject("receipt").optLong("net_fee")).put("internal_transactions", JSONArray())
            .put("ret", JSONArray().put(JSONObject().put("contractRet", contractRet(d)).put("fee", d.fee)))
    }, limit)

    /**
     * Only successful USDT transfers are listed. A contract_address other than USDT's gives an
     * empty list, and a malformed one throws from key.
     */
    private fun v1Trc20(a: String, limit: Int, contract: String?) = v1(done.values.reversed().filter {
        it.tx.kind == 31 && it.ok && (it.tx.owner == a || it.tx.to == a) && (contract == null || key(contract) == usdtAddr)
    }.map { d ->
        JSONObject().put("transaction_id", d.tx.id).put("block_timestamp", d.block.timeMs).put("from", d.tx.owner)
            .put("to", d.tx.to).put("type", "Transfer").put("value", d.tx.amount.toString()).put("token_info", JSONObject()
                .put("symbol", "USDT").put("address", usdtAddr).put("decimals", 6).put("name", "Tether USD"))
    }, limit)

    // ---- sponsor and rent relays ---------------------------------------------------------------------------

    override fun quoteExtra(q: JSONObject, kind: String) {
        val from = key(q.getString("from"))
        if (kind == "sponsor") { q.put("activate", from !in exists); return }
        val energy = transferEnergy(key(q.getString("to")))
        val avail = freeNet - (netUsed[from] ?: 0)
        // The user's own bandwidth pays the two transactions (payment ~270 bytes, send ~345) while it lasts.
        val bw = listOf(270L, 345L).fold(avail to 0L) { (left, burn), n -> if (left >= n) (left - n) to burn else left to burn + n * txFee }.second
        q.put("fee", (energy * cfg.getJSONObject("rent").getLong("sunPerEnergy")).toString()).put("energy", energy)
            .put("info", JSONObject().put("burnSun", (energy * energyFee + if (avail >= 345) 0 else 345 * txFee).toString())
                .put("bandwidthSun", bw.toString()))
    }

    /** Refuses a relay request whose [t] is not a USDT transfer from the quote's sender to [to] of [amount]. */
    private fun expectUsdt(t: Tx, from: String, to: String, amount: BigInteger) {
        if (t.kind != 31 || t.owner != from || t.to != key(to) || t.amount != amount) throw HttpError(400, "transaction does not match the quote")
    }

    private fun relayDecode(j: JSONObject) = try { decode(j) } catch (e: Refused) { throw HttpError(400, "invalid transaction: ${e.code}") }

    /** The answer for a submit whose main transaction is already on chain (a repeated submit). */
    private fun repeated(body: JSONObject, first: String): JSONObject? {
        val main = done[body.optJSONObject("mainTx")?.optString("txID")?.lowercase()] ?: return null
        return JSONObject().put("ok", true).put("pending", false).put("success", main.ok)
            .put(first, body.optJSONObject(if (first == "feeTxId") "feeTx" else "payTx")?.optString("txID") ?: "").put("mainTxId", main.tx.id)
    }

    fun sponsorSubmit(body: JSONObject): JSONObject {
        repeated(body, "feeTxId")?.let { return it }
        val q = takeQuote(body.optJSONObject("quote"), "sponsor")
        val from = key(q.getString("from")); val amount = BigInteger(q.getString("amount")); val fee = BigInteger(q.getString("fee"))
        val main = relayDecode(body.getJSONObject("mainTx"))
        expectUsdt(main, from, q.getString("to"), amount)
        val feeTx = if (fee.signum() == 0) null else relayDecode(body.optJSONObject("feeTx") ?: throw HttpError(400, "feeTx missing"))
        feeTx?.let { expectUsdt(it, from, q.getString("feeRecipient"), fee) }
        if (bal(usdt, from) < amount + fee) throw HttpError(400, "insufficient usdt")
        exists += from   // activation, when the quote said so, is the sponsor's
        StubServer.quotes.remove(q.getString("id"))
        val f = feeTx?.let { execute(it, true) }
        val m = execute(main, true)
        return JSONObject().put("ok", true).put("pending", false).put("success", m.ok && f?.ok != false)
            .put("feeTxId", f?.tx?.id ?: "").put("mainTxId", m.tx.id)
    }

    fun rentSubmit(body: JSONObject): JSONObject {
        repeated(body, "payTxId")?.let { return it }
        val q = takeQuote(body.optJSONObject("quote"), "rent")
        val from = key(q.getString("from")); val amount = BigInteger(q.getString("amount")); val fee = BigInteger(q.getString("fee"))
        val pay = relayDecode(body.getJSONObject("payTx")); val main = relayDecode(body.getJSONObject("mainTx"))
        if (pay.kind != 1 || pay.owner != from || pay.to != key(q.getString("feeRecipient")) || pay.amount != fee)
            throw HttpError(400, "payment does not match the quote")
        expectUsdt(main, from, q.getString("to"), amount)
        if (bal(native, from) < fee) throw HttpError(400, "insufficient trx")
        if (bal(usdt, from) < amount) throw HttpError(400, "insufficient usdt")
        val p = try { execute(pay, false) } catch (e: Refused) { throw HttpError(400, "insufficient trx: ${e.code}") }
        StubServer.quotes.remove(q.getString("id"))
        energyLimit[from] = (energyLimit[from] ?: 0) + q.getLong("energy")   // the rented energy, delegated to the sender
        val m = try { execute(main, false) } catch (e: Refused) {
            return JSONObject().put("ok", false).put("error", "send refused: ${e.code}")
        }
        return JSONObject().put("ok", true).put("pending", false).put("success", m.ok).put("payTxId", p.tx.id).put("mainTxId", m.tx.id)
    }
}

/** Just enough protobuf: a writer for the block header and a reader for Transaction.raw fields. */
class Pb(private val fields: Map<Int, Any> = emptyMap()) {
    private val o = ByteArrayOutputStream()
    private fun varint(v: Long) { var x = v; while (x and 0x7fL.inv() != 0L) { o.write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }; o.write(x.toInt()) }
    /** proto3: zero and empty values are not written. */
    fun long(f: Int, v: Long) = apply { if (v != 0L) { varint((f shl 3).toLong()); varint(v) } }
    fun bytes(f: Int, v: ByteArray) = apply { if (v.isNotEmpty()) { varint((f shl 3 or 2).toLong()); varint(v.size.toLong()); o.write(v) } }
    fun out(): ByteArray = o.toByteArray()
    fun long(f: Int) = fields[f] as? Long ?: 0L
    fun bytes(f: Int) = fields[f] as? ByteArray

    companion object {
        /** Field number → value: the last varint (Long), the first length-delimited one (ByteArray). */
        fun parse(b: ByteArray): Pb {
            val m = HashMap<Int, Any>(); var i = 0
            fun varint(): Long { var r = 0L; var s = 0; while (true) { val x = b[i++].toInt() and 0xff; r = r or ((x and 0x7f).toLong() shl s); if (x < 0x80) return r; s += 7 } }
            while (i < b.size) {
                val k = varint(); val f = (k ushr 3).toInt()
                when ((k and 7).toInt()) {
                    0 -> m[f] = varint()
                    // A length-delimited field that occurs more than once keeps only its first
                    // value, unlike protobuf, where every value of a repeated field counts. So
                    // only a transaction's first contract is read.
                    2 -> { val n = varint().toInt(); if (f !in m) m[f] = b.copyOfRange(i, i + n); i += n }
                    1 -> i += 8
                    5 -> i += 4
                    else -> throw IllegalArgumentException("wire type")
                }
            }
            return Pb(m)
        }
    }
}
