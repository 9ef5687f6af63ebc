package com.bratevan.wallet.chain

import java.math.BigInteger
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks a sponsor's prepared calls against the fee quote before anything is signed: the quote matches
 * the send, one or two items all on [chainId] (a user-operation-v070 plus an optional authorization),
 * the UserOp calldata is exactly the two expected USDT transfers, the operation is sponsored, the
 * signature request hash equals our own UserOp hash, and an authorization names an allowed delegate.
 */
object AaVerify {
    /** When [accountNonce] is given, the authorization's nonce must equal it. */
    fun verify(
        result: JSONObject, quote: FeeQuote, spec: SponsorSpec, from: String, chainId: Long, usdt: String, accountNonce: BigInteger?,
    ): VerifiedCalls {
        // The quote is checked against the send before any sponsor data is read.
        if (!quote.from.equals(from, ignoreCase = true)) throw SponsorException("quote sender mismatch")
        if (!quote.feeRecipient.equals(spec.feeRecipient, ignoreCase = true)) throw SponsorException("fee recipient mismatch")
        // A total equal to the limit is allowed.
        if (quote.total > spec.maxTotal) throw SponsorException("fee over limit")

        // A response typed "array" carries its items in data, and a missing data array becomes
        // empty, which the next check rejects. Any other response is treated as one item.
        val calls = if (result.optString("type") == "array") result.optJSONArray("data") ?: JSONArray() else JSONArray().put(result)
        // Only one or two items are accepted: the UserOp plus at most one authorization.
        if (calls.length() < 1 || calls.length() >= 3) throw SponsorException("unexpected prepared calls")
        // Every prepared item must be on the requested chain.
        var opItem: JSONObject? = null
        var authItem: JSONObject? = null
        for (i in 0 until calls.length()) {
            val item = calls.getJSONObject(i)
            if (AaCodec.uintOf(item.optString("chainId")) != BigInteger.valueOf(chainId)) throw SponsorException("chainId mismatch")
            when (val type = item.optString("type")) {
                "user-operation-v070" -> opItem = item
                "authorization" -> authItem = item
                else -> throw SponsorException("unsupported $type")
            }
        }
        val op = opItem ?: throw SponsorException("no user operation")
        val data = op.getJSONObject("data")
        if (!data.getString("sender").equals(from, ignoreCase = true)) throw SponsorException("sender mismatch")
        // The UserOp must execute exactly: transfer(to, amount), then transfer(feeRecipient, total).
        val expected = AaCodec.executeBatchData(
            usdt,
            listOf(
                AaCodec.transferData(quote.to, quote.amount),
                AaCodec.transferData(spec.feeRecipient, quote.total),
            ),
        )
        // The prefix and case are normalized so the comparison is on the hex digits alone.
        val callData = data.getString("callData").removePrefix("0x").lowercase(Locale.ROOT)
        if (callData != expected) throw SponsorException("calls do not match")

        val fp = op.optJSONObject("feePayment")
        val sponsored = fp?.optBoolean("sponsored") == true
        // A nonzero max fee is only acceptable when a paymaster covers it.
        val maxFee = AaCodec.uintOf(data.optString("maxFeePerGas"))
        val paymaster = data.optString("paymaster", "")
        // Both conditions must pass: the feePayment flag must say sponsored, and a nonzero
        // maxFeePerGas also needs a paymaster. An empty paymaster or the literal string "null"
        // counts as none.
        if (!sponsored || (maxFee.signum() != 0 && (paymaster.isEmpty() || paymaster == "null"))) {
            throw SponsorException("not sponsored")
        }

        val hash = AaCodec.userOpHashV07(data, chainId)
        val sigReq = op.optJSONObject("signatureRequest")
        // The sponsor may send the hash as signatureRequest.data.raw or as signatureRequest.data
        // itself. Either way it must equal the hash computed locally from the UserOp data.
        val sigData = sigReq?.optJSONObject("data")?.optString("raw") ?: sigReq?.optString("data")
        if (sigData == null || !AaCodec.bytesOf(sigData).contentEquals(hash)) {
            throw SponsorException("hash mismatch")
        }

        var authHash: ByteArray? = null
        if (authItem != null) {
            val ad = authItem.getJSONObject("data")
            val addr = ad.getString("address").lowercase(Locale.ROOT)
            if (addr !in AaCodec.DELEGATES) throw SponsorException("delegate not allowed")
            val authNonce = AaCodec.uintOf(ad.optString("nonce"))
            // With no known account nonce, any authorization nonce is accepted.
            if (accountNonce != null && authNonce != accountNonce) throw SponsorException("authorization nonce mismatch")
            authHash = AaCodec.authHash(chainId, addr, authNonce)
        }
        return VerifiedCalls(op, authItem, hash, authHash)
    }

    private fun sendParamsSigned(item: JSONObject, sig: String): JSONObject =
        JSONObject()
            .put("type", item.getString("type"))
            .put("data", item.get("data"))
            .put("chainId", item.get("chainId"))
            .put("signature", JSONObject().put("type", "secp256k1").put("data", sig))

    /**
     * wallet_sendPreparedCalls params: each verified item's type, data and chainId, plus its signature.
     * The authorization is included only when both it and [authSig] are present.
     */
    fun sendParams(v: VerifiedCalls, opSig: String, authSig: String?): JSONObject {
        val out = JSONArray().put(sendParamsSigned(v.opItem, opSig))
        // Without an authorization signature the authorization is left out, and only the UserOp is
        // sent.
        if (v.authItem != null && authSig != null) out.put(sendParamsSigned(v.authItem, authSig))
        return JSONObject().put("type", "array").put("data", out)
    }

    /** Status code (a number, a numeric string, or "confirmed" → 200 / "pending" → 100, else 0) and
     *  receipts[0].transactionHash when it starts with 0x. */
    data class CallsStatus(val code: Int, val txHash: String?)

    fun parseStatus(body: String): CallsStatus {
        /**
         * An unparseable body or a missing result object yields code 0.
         */
        val resultObj = runCatching { org.json.JSONObject(body) }.getOrNull()?.optJSONObject("result")
            ?: return CallsStatus(0, null)
        val code = when (val s = resultObj.opt("status")) {
            is Number -> s.toInt()
            is String -> s.toIntOrNull() ?: when (s.lowercase(Locale.ROOT)) {
                "confirmed" -> 200
                "pending" -> 100
                else -> 0
            }
            else -> 0
        }
        /**
         * Missing or empty receipts, or a hash without 0x, give a null txHash.
         */
        val txHash = resultObj.optJSONArray("receipts")?.optJSONObject(0)
            ?.optString("transactionHash")?.takeIf { it.startsWith("0x") }
        return CallsStatus(code, txHash)
    }

    /** Whether a send error shows the operation already went through: EntryPoint AA25, an invalid
     *  or too-low nonce, or an already known transaction. */
    fun alreadyExecuted(message: String?): Boolean {
        // A null message never counts as already executed.
        val m = (message ?: "").lowercase(Locale.ROOT)
        return "aa25" in m || "invalid account nonce" in m || "nonce too low" in m || "already known" in m
    }

}
