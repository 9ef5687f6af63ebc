package com.bratevan.wallet.chain

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import org.json.JSONObject
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Locale

/** Pure transaction logic shared by EVM and TRON: amount parsing, ABI/hex encoding, fee math,
 *  receipt/info parsing, and broadcast-result classification. */
object TxCodec {

    /** Parse a user-entered decimal amount into integer base units at [decimals] precision.
     *  Exact decimal arithmetic, never a Double. Commas are stripped before parsing; only digits
     *  with at most one "." are accepted. Null on malformed input, a zero amount, or an amount
     *  more precise than [decimals]. */
    fun parseUnits(input: String, decimals: Int): BigInteger? {
        val cleaned = input.trim().replace(",", "")
        // The regex also matches "" and ".", which BigDecimal would throw on, so both are refused
        // here. ".5" and "5." pass and parse.
        if (cleaned.isEmpty() || !cleaned.matches(Regex("^\\d*\\.?\\d*$")) || cleaned == ".") return null
        val bd = BigDecimal(cleaned)
        // "1.50" passes at 1 decimal because trailing zeros are stripped first; "1.05" at 1
        // decimal is rejected rather than rounded. With the check passed, toBigIntegerExact cannot
        // throw, e.g. "1.5" at 6 decimals gives 1500000.
        if (bd.signum() <= 0 || bd.stripTrailingZeros().scale() > decimals) return null
        return bd.movePointRight(decimals).toBigIntegerExact()
    }

    /** Big-endian magnitude bytes with no leading zeros; empty for zero (minimal RLP integer). */
    fun minimalBytes(v: BigInteger): ByteArray {
        require(v.signum() >= 0)
        if (v.signum() == 0) return ByteArray(0)
        val a = v.toByteArray()
        // toByteArray adds a 0x00 sign byte when the top bit is set, e.g. 255 becomes [00 ff];
        // dropping it gives the minimal [ff].
        return if (a[0].toInt() == 0) a.copyOfRange(1, a.size) else a
    }

    fun hexToBytes(hex: String): ByteArray {
        val clean = hex.removePrefix("0x")
        require(clean.length % 2 == 0) { "odd hex length" }
        return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Locale.ROOT keeps the digits ASCII whatever the default locale is. %x prints a negative byte
     * as its unsigned value, e.g. -1 as "ff".
     */
    fun bytesToHex(b: ByteArray): String = b.joinToString("") { "%02x".format(Locale.ROOT, it) }

    /** 32-byte big-endian uint256 (lowercase hex) — ERC-20 transfer/balanceOf argument slot. */
    fun uint256(v: BigInteger): String = v.toString(16).padStart(64, '0')

    /** ERC-20 transfer(address,uint256) calldata: selector + padded recipient + padded amount. */
    fun transferData(toHex20: String, amount: BigInteger): String =
        "a9059cbb" + Codec.abiAddress(toHex20) + uint256(amount)

    /**
     * Turn an `eth_getTransactionReceipt` result (a receipt object, or the string "null" /
     * blank while not yet mined) into a [TxStatus].
     *
     * The fee is `gasUsed * effectiveGasPrice`, in wei, reported on success and on failure.
     * Success is read from the receipt's `status` field (0x1 = success); any other status
     * is reported as a failure with a generic contract-execution message.
     */
    fun parseEvmReceipt(result: String): TxStatus {
        if (result.isBlank() || result == "null") return TxStatus.Pending
        val obj = JSONObject(result)
        val fee = Codec.hexToUint(obj.optString("gasUsed", "0x0"))
            .multiply(Codec.hexToUint(obj.optString("effectiveGasPrice", "0x0")))
        // A receipt without a status field, or with any value other than "0x1", is reported as
        // failed.
        return if (obj.optString("status") == "0x1") {
            TxStatus.Success(fee)
        } else {
            TxStatus.Failed(fee, Txt.t(R.string.err_contract_exec))
        }
    }

    /** What must be held before submitting: the fee (the expected fee on TRON, the maximum fee
     *  otherwise), plus the amount for a native transfer. */
    fun feeNeeded(
        kind: TxKind, amount: BigInteger, feeExpected: BigInteger, feeMax: BigInteger, isTron: Boolean,
    ): BigInteger {
        val fee = if (isTron) feeExpected else feeMax
        // For a token transfer, the amount is paid in the token, so only the fee must be held
        // natively.
        return if (kind == TxKind.NATIVE) amount + fee else fee
    }

    /** True when an eth_sendRawTransaction error means the node already has this transaction.
     *  RPCs phrase this differently ("already known", "known transaction", "alreadyknown",
     *  "already imported"); matching is case-insensitive. */
    fun evmAlreadyKnown(message: String?): Boolean {
        // Locale.ROOT avoids locale-specific case mapping of "I". A null message is never a match.
        val m = (message ?: "").lowercase(Locale.ROOT)
        return "already known" in m || "known transaction" in m || "alreadyknown" in m || "already imported" in m
    }

    /** Classify a TRON broadcast response body: accepted, or a re-submission of a transaction
     *  the node already has (DUP_TRANSACTION_ERROR). */
    fun tronBroadcastAccepted(body: String): Boolean {
        val o = JSONObject(body)
        return o.optBoolean("result") || o.optString("code") == "DUP_TRANSACTION_ERROR"
    }

    /** Readable TRON broadcast error: the node's code plus its message, with a hex-encoded
     *  message decoded to UTF-8 (kept as is when it is not valid hex). */
    fun tronBroadcastError(body: String): String {
        val o = JSONObject(body)
        val msg = o.optString("message")
        // Odd-length or non-hex text makes hexToBytes throw, so the raw message is kept.
        val decoded = runCatching { hexToBytes(msg).toString(Charsets.UTF_8) }.getOrDefault(msg)
        return "${o.optString("code")} $decoded".trim()
    }

    /** True when the response body carries a txID. */
    fun tronTxKnown(body: String): Boolean = JSONObject(body).has("txID")

    /** "null" or blank means the node doesn't have this hash; anything else means it is known. */
    fun evmTxKnown(result: String?): Boolean = !result.isNullOrBlank() && result != "null"

    /** Parse a transaction-info result (no "id" and no "blockNumber" while still pending) into a
     *  TxStatus. A failure's detail is the receipt's result code followed by resMessage, which is
     *  decoded from hex when possible; blank parts are left out. */
    fun parseTronTxInfo(body: String): TxStatus {
        val o = JSONObject(body)
        if (!o.has("id") && !o.has("blockNumber")) return TxStatus.Pending
        val fee = BigInteger(o.optLong("fee", 0L).toString())
        val contractResult = o.optJSONObject("receipt")?.optString("result", "") ?: ""
        val topResult = o.optString("result")
        // A missing receipt leaves contractResult empty, which counts as success unless the
        // top-level result is FAILED.
        return if (topResult == "FAILED" || (contractResult.isNotEmpty() && contractResult != "SUCCESS")) {
            val resMessage = o.optString("resMessage")
            val decodedRes = runCatching { hexToBytes(resMessage).toString(Charsets.UTF_8) }
                .getOrDefault(resMessage)
            val detailParts = listOf(contractResult, decodedRes).filter { it.isNotBlank() }
            TxStatus.Failed(fee, detailParts.joinToString(" "))
        } else {
            TxStatus.Success(fee)
        }
    }

    /** "key" → value map of the chainParameter array in a chain-parameters result. */
    fun parseTronChainParams(body: String): Map<String, Long> {
        val list = JSONObject(body).optJSONArray("chainParameter") ?: return emptyMap()
        val out = HashMap<String, Long>()
        for (i in 0 until list.length())
            // A repeated key keeps its last value. A missing value reads as 0, and a missing key
            // throws.
            out[list.getJSONObject(i).getString("key")] = list.getJSONObject(i).optLong("value", 0)
        return out
    }

    /** Available bandwidth (free + staked net minus used) and energy (limit minus used), each
     *  floored at zero, read from an account-resources result. */
    fun parseTronResources(body: String): Pair<Long, Long> {
        val a = JSONObject(body)
        // Free and staked bandwidth are floored separately, so overused free bandwidth cannot
        // cancel out staked bandwidth.
        val bw = (a.optLong("freeNetLimit") - a.optLong("freeNetUsed")).coerceAtLeast(0L) +
            (a.optLong("NetLimit") - a.optLong("NetUsed")).coerceAtLeast(0L)
        val energy = (a.optLong("EnergyLimit") - a.optLong("EnergyUsed")).coerceAtLeast(0L)
        return bw to energy
    }

    /** Energy consumed by a simulated contract call. Refuses a failed or reverted simulation;
     *  a missing `energy_used` counts as zero. */
    fun parseTronEnergyUsed(body: String): Long {
        val o = JSONObject(body)
        // The comparison with true makes a missing result object count as a failed simulation.
        val ok = o.optJSONObject("result")?.optBoolean("result") == true
        val contractRet = o.optJSONObject("transaction")?.optJSONArray("ret")
            ?.optJSONObject(0)?.optString("contractRet").orEmpty()
        if (!ok || (contractRet.isNotEmpty() && contractRet != "SUCCESS"))
            throw ChainException(Txt.t(R.string.err_simulate))
        return o.optLong("energy_used", 0L)
    }

    /** Energy the caller pays for a call costing [total]: the contract owner covers
     *  (100 - [userPercent])% of it, capped by [originLimit] and by the owner's available
     *  energy [ownerAvail]. */
    fun tronUserEnergy(
        total: Long, userPercent: Long, originLimit: Long, ownerAvail: Long,
    ): Long {
        // Example: total 10000 at 30% gives an owner share of 7000. With originLimit 5000 and
        // ownerAvail 8000, the owner covers 5000 and the caller pays 5000.
        val ownerShare = (100 - userPercent.coerceIn(0, 100)) * total / 100
        // Negative limits or availability count as zero, so the caller never pays more than total.
        return total - minOf(ownerShare, minOf(originLimit.coerceAtLeast(0), ownerAvail.coerceAtLeast(0)))
    }

    /** From a contract-info result: the user resource share (percent), the origin energy limit
     *  and the origin address. */
    fun parseTronContract(body: String): Triple<Long, Long, String> {
        val a = JSONObject(body)
        // Neither field present: the result describes no contract.
        if (!a.has("contract_address") && !a.has("origin_address"))
            throw ChainException(Txt.t(R.string.err_contract_info))
        return Triple(
            a.optLong("consume_user_resource_percent", 0),
            a.optLong("origin_energy_limit", 0),
            a.optString("origin_address"),
        )
    }

    /** What [energyNeeded] costs in SUN beyond what [energyAvail] covers, plus the full
     *  bandwidth cost when [bytes] exceed [bwAvail]. */
    fun tronFee(
        energyNeeded: Long, energyAvail: Long, energyPriceSun: Long,
        bytes: Long, bwAvail: Long, bwPriceSun: Long,
    ): Long {
        // Example: needing 65000 energy with 20000 available at 100 SUN each costs 4500000 SUN.
        val energyFee = (energyNeeded - energyAvail).coerceAtLeast(0) * energyPriceSun
        // Bandwidth is all or nothing: a shortfall of even one byte bills every byte, not just the
        // missing ones.
        val bwFee = if (bwAvail < bytes) bytes * bwPriceSun else 0L
        return energyFee + bwFee
    }

    /** feeLimit ceiling in SUN (150 TRX). */
    const val TRON_FEE_LIMIT_MAX: Long = 150_000_000L

    /**
     * True when the fee is above the ceiling, so no allowed feeLimit can cover it.
     */
    fun tronFeeCapTooLow(feeSun: Long): Boolean = feeSun > TRON_FEE_LIMIT_MAX
}
