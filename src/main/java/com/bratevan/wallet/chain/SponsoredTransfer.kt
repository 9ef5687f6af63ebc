package com.bratevan.wallet.chain

import com.bratevan.wallet.net.ProxyClient
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import wallet.core.jni.Curve
import wallet.core.jni.PrivateKey

/**
 * The sponsored send flow: quote → prepare → local sign → submit → status,
 * all routed through the proxy's `/aa/<network>` forwarder.
 */
object SponsoredTransfer {

    /** Requests a Fee Quote; null on any chain, sponsor or JSON failure. */
    fun quote(
        client: ProxyClient, spec: SponsorSpec, from: String, to: String, amount: BigInteger,
    ): FeeQuote? = try {
        val body = JSONObject().put("network", spec.name).put("from", from)
            .put("to", to).put("amount", amount.toString())
        FeeQuote.parse(client.post("/fee/quote", body.toString()))
    } catch (_: ChainException) {
        null
    } catch (_: SponsorException) {
        null
    } catch (_: org.json.JSONException) {
        null
    }

    /**
     * Posts `{ "rpc": { method, params } [, "quote": <fee quote json> ] }` to
     * `/aa/<network>`. A 409 rejection → [RequoteException]; an RPC-level error
     * object → [ChainException]; otherwise the whole response is returned.
     */
    @Throws(ChainException::class)
    private fun sendAaRequest(
        client: ProxyClient, spec: SponsorSpec, quote: FeeQuote?, method: String, params: JSONArray,
    ): JSONObject {
        val body = JSONObject().put(
            "rpc",
            JSONObject().put("method", method).put("params", params),
        )
        // Only status checks pass a null quote, so they carry no "quote" field.
        if (quote != null) body.put("quote", quote.json)
        val responseBody = try {
            client.post("/aa/${spec.name}", body.toString())
        } catch (e: HttpRejectedException) {
            // A 409 becomes a RequoteException so callers can fetch a new quote. Any other
            // rejection propagates unchanged.
            if (e.code == HttpURLConnection.HTTP_CONFLICT) throw RequoteException(e.message ?: "requote")
            throw e
        }
        val response = JSONObject(responseBody)
        // An RPC error object wins even if a result is also present.
        response.optJSONObject("error")?.let {
            throw ChainException(it.optString("message", "error"))
        }
        return response
    }

    /** The account's pending transaction count; null when it could not be read. */
    fun accountNonce(client: ProxyClient, network: NetworkConfig, address: String): BigInteger? =
        runCatching {
            val req = JSONArray().put(JSONObject().put("jsonrpc", "2.0").put("id", 1)
                .put("method", "eth_getTransactionCount")
                .put("params", JSONArray().put(address).put("pending")))
            val raw = client.post(network.proxyPath, req.toString())
            val results = Codec.parseRpcBatch(raw)
            // Any network, parse or cast failure becomes null through runCatching.
            Codec.hexToUint(results[1] as String)
        }.getOrNull()

    /**
     * `wallet_prepareCalls` for the batched transfer plus the fee transfer to the
     * sponsor's recipient. Returns the raw `result`; parsing happens in [AaVerify].
     */
    @Throws(ChainException::class, JSONException::class)
    fun prepare(client: ProxyClient, network: NetworkConfig, quote: FeeQuote): JSONObject {
        // Throws IllegalArgumentException when the network has no sponsor.
        val sponsor = requireNotNull(network.sponsor)
        val calls = JSONArray()
            .put(
                JSONObject().put("to", network.usdtContract)
                    .put("data", "0x" + AaCodec.transferData(quote.to, quote.amount)),
            )
            .put(
                JSONObject().put("to", network.usdtContract)
                    .put("data", "0x" + AaCodec.transferData(sponsor.feeRecipient, quote.total)),
            )
        val call = JSONObject()
            .put("from", quote.from)
            .put("chainId", "0x" + network.chainId.toString(16))
            .put("calls", calls)
            // Declares the EIP-7702 authorization capability.
            .put("capabilities", JSONObject().put("eip7702Auth", true))
        val params = JSONArray().put(call)
        return sendAaRequest(client, sponsor, quote, "wallet_prepareCalls", params).getJSONObject("result")
    }

    class RequoteException(message: String) : ChainException(message)

    /**
     * Locally signs the verified op: a `personal_sign` of the op hash and, when
     * present, a plain signature over the 7702 auth hash.
     */
    @Throws(IOException::class, JSONException::class)
    fun sign(v: VerifiedCalls, key: PrivateKey): JSONObject {
        /**
         * The op hash is hashed with the personal-message prefix before signing, while the 7702
         * auth hash below is signed as given.
         */
        val opSig = AaCodec.signatureHex(key.sign(AaCodec.personalHash(v.opHash), Curve.SECP256K1))
        val authSig = v.authHash?.let { AaCodec.signatureHex(key.sign(it, Curve.SECP256K1)) }
        return AaVerify.sendParams(v, opSig, authSig)
    }

    /**
     * `wallet_sendPreparedCalls` through the proxy. Returns the call id, or null when
     * the service reports the call as already executed. Requote and uncertain network
     * failures propagate; a missing call id is reported as [NetworkUncertainException].
     */
    fun submit(client: ProxyClient, spec: SponsorSpec, quote: FeeQuote, params: JSONObject): String? =
        try {
            val response = sendAaRequest(
                client, spec, quote, "wallet_sendPreparedCalls", JSONArray().put(params),
            )
            // The id may come as preparedCallIds[0], as result.id, as the first array element or
            // as a bare string. Empty strings in the first three shapes count as missing.
            when (val r = response.opt("result")) {
                is JSONObject -> r.optJSONArray("preparedCallIds")?.optString(0)?.takeIf { it.isNotEmpty() }
                    ?: r.optString("id").takeIf { it.isNotEmpty() }
                is org.json.JSONArray -> r.optString(0).takeIf { it.isNotEmpty() }
                is String -> r
                else -> null
            } ?: throw NetworkUncertainException("no call id")
        } catch (e: RequoteException) {
            // RequoteException is a ChainException, so it must be rethrown here or the
            // ChainException clause below would test it against alreadyExecuted.
            throw e
        } catch (e: NetworkUncertainException) {
            // Rethrown before the ChainException clause so it keeps its type if it shares that
            // base.
            throw e
        } catch (e: ChainException) {
            // An already-executed call counts as submitted with no id, so a repeated submit does
            // not fail.
            if (AaVerify.alreadyExecuted(e.message)) null else throw e
        }

    /** `wallet_getCallsStatus`; a chain error yields status 0 with no hash. */
    fun status(client: ProxyClient, spec: SponsorSpec, callId: String): AaVerify.CallsStatus =
        try {
            val result = sendAaRequest(client, spec, null, "wallet_getCallsStatus",
                JSONArray().put(callId))
            AaVerify.parseStatus(result.toString())
        } catch (_: ChainException) {
            // A chain error reads as status 0 rather than propagating.
            AaVerify.CallsStatus(0, null)
        }

    /** The sponsored raw payload: the fee quote travels with the signed params. */
    @Throws(JSONException::class)
    fun encodeRaw(quote: FeeQuote, params: JSONObject): String =
        "aa:" + JSONObject().put("quote", quote.json).put("params", params)

    fun decodeRaw(raw: String?): Pair<FeeQuote, JSONObject>? {
        // Only payloads with the "aa:" prefix are sponsored. Others and malformed JSON yield null.
        if (raw == null || !raw.startsWith("aa:")) return null
        return runCatching {
            val obj = JSONObject(raw.removePrefix("aa:"))
            FeeQuote(obj.getJSONObject("quote")) to obj.getJSONObject("params")
        }.getOrNull()
    }
}
