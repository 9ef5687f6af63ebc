package com.bratevan.wallet.chain

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.net.ProxyClient
import java.math.BigInteger
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import wallet.core.jni.Curve
import wallet.core.jni.PrivateKey

/**
 * Sponsored fee for the Tron TRC20 send. This never broadcasts: it asks the relay for a quote,
 * checks it, then signs up to two fully-built Tron transactions locally: a USDT fee paid to
 * [SponsorSpec.feeRecipient], and the USDT send itself. The relay submits both.
 *
 * The rent path works the same way, but pays the relay in TRX.
 */
object TronSponsor {
    /**
     * 10 * 60 * 1000 = 600_000 ms, ten minutes.
     */
    const val EXPIRY_MS = 10 * 60 * 1000L
    /** Fee limit for the sponsored TRC20 transfers. */
    const val FEE_LIMIT = 30_000_000L
    /**
     * 120_000 ms gives the relay two minutes to broadcast before the call times out.
     */
    private const val SUBMIT_TIMEOUT_MS = 120_000

    private const val QUOTE_PATH = "/tron-sponsor/quote"
    private const val SUBMIT_PATH = "/tron-sponsor/submit"
    private const val RENT_QUOTE_PATH = "/tron-rent/quote"
    private const val RENT_SUBMIT_PATH = "/tron-rent/submit"

    class Signed(
        val feeTx: JSONObject?,
        val mainTx: JSONObject,
        val feeId: String?,
        val mainId: String,
        val expires: Long,
    )

    /**
     * success is null while the relay still reports the transactions as pending.
     */
    class Result(val feeId: String, val mainId: String, val success: Boolean?)

    /**
     * The rent offer. [trxNeeded] is everything the user pays; [burnSun] is what the same send
     * costs unsponsored.
     */
    class RentOffer(
        val quote: FeeQuote,
        val burnSun: BigInteger,
        val bandwidthSun: BigInteger,
    ) {
        /**
         * Example: total 3_000_000 sun plus bandwidthSun 345_000 gives trxNeeded 3_345_000 sun.
         */
        val trxNeeded: BigInteger get() = quote.total + bandwidthSun
        /**
         * Example: burnSun 13_000_000 minus trxNeeded 3_345_000 gives 9_655_000. When the rent
         * costs more than burning, this is clamped to zero instead of going negative.
         */
        val saved: BigInteger get() = (burnSun - trxNeeded).max(BigInteger.ZERO)
    }

    /** The signed TRX rent payment and USDT send, with their txIDs. */
    class RentSigned(
        val payTx: JSONObject,
        val mainTx: JSONObject,
        val payId: String,
        val mainId: String,
    )

    /** Upper bound for a rent quote's total, in sun. */
    val RENT_MAX_SUN = BigInteger.valueOf(20_000_000)

    class SavedRent(val quote: FeeQuote, val payTx: JSONObject, val mainTx: JSONObject)

    /** Null on any failure, or when the relay offers no rent. */
    fun rentQuote(
        client: ProxyClient,
        spec: SponsorSpec,
        from: String,
        to: String,
        amount: BigInteger,
    ): RentOffer? {
        return try {
            val body = JSONObject()
                .put("network", spec.name)
                .put("from", from)
                .put("to", to)
                .put("amount", amount.toString())
            val raw = client.post(RENT_QUOTE_PATH, body.toString())
            val quote = FeeQuote.parse(raw)
            // The relay may answer with a quote of another kind; only "rent" makes an offer.
            if (quote.json.optString("kind") != "rent") {
                null
            } else {
                val info = JSONObject(raw).optJSONObject("info")
                RentOffer(
                    quote,
                    (info?.optString("burnSun") ?: "").ifEmpty { "0" }.toBigInteger(),
                    (info?.optString("bandwidthSun") ?: "").ifEmpty { "0" }.toBigInteger(),
                )
            }
        } catch (e: ChainException) {
            null
        } catch (e: SponsorException) {
            null
        } catch (e: JSONException) {
            null
        } catch (e: NumberFormatException) {
            null
        }
    }

    fun checkRent(q: FeeQuote, spec: SponsorSpec, from: String, to: String, amount: BigInteger) {
        // A sponsor quote cannot pass as a rent quote: the kind must be "rent" as well as the
        // network matching.
        if (q.json.optString("kind") != "rent" || q.network != spec.name) {
            throw SponsorException("network")
        }
        if (q.from != from || q.to != to) throw SponsorException("address")
        if (q.amount != amount) throw SponsorException("amount")
        if (q.feeRecipient != spec.feeRecipient) throw SponsorException("fee recipient")
        //Zero is rejected as well as anything above the cap.
        if (q.total.signum() <= 0 || q.total > RENT_MAX_SUN) throw SponsorException("fee")
    }

    fun signRent(
        client: ProxyClient,
        network: NetworkConfig,
        spec: SponsorSpec,
        q: FeeQuote,
        key: PrivateKey,
        mainFeeLimit: Long,
    ): RentSigned {
        val block = JSONObject(client.post(network.proxyPath + "/wallet/getnowblock", "{}"))
        val raw = block.getJSONObject("block_header").getJSONObject("raw_data")
        val ref = TronRaw.Ref.fromBlock(block.getString("blockID"), raw.getLong("number"))
        // Expiry follows the head block's own timestamp rather than the device clock, so a skewed
        // phone clock cannot shorten or stretch it. Only the tx timestamp uses the device clock.
        val expires = raw.getLong("timestamp") + EXPIRY_MS
        val now = System.currentTimeMillis()

        val fromHex = "41" + Codec.tronToHex20(q.from)
        val pay = signRentTx(
            key, TronRaw.trxTransfer(fromHex, "41" + Codec.tronToHex20(spec.feeRecipient), q.total.toLong(), ref, expires, now),
        )
        // The send gets timestamp now + 1 against the payment's now, so the two raw transactions
        // and their txIDs always differ.
        val main = signRentTx(
            key,
            TronRaw.trc20Transfer(
                fromHex, "41" + Codec.tronToHex20(network.usdtContract),
                "41" + Codec.tronToHex20(q.to), q.amount, ref, expires, now + 1, mainFeeLimit,
            ),
        )
        return RentSigned(pay.first, main.first, pay.second, main.second)
    }

    private fun signRentTx(key: PrivateKey, bytes: ByteArray): Pair<JSONObject, String> {
        // The txID is this SHA-256 of the raw bytes, and the same digest is what gets signed.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val sig = key.sign(digest, Curve.SECP256K1) ?: throw ChainException(Txt.t(R.string.err_sign, "secp256k1"))
        // A recoverable secp256k1 signature is 65 bytes (r, s and recovery id); any other length
        // is refused before it is sent.
        if (sig.size != 65) throw ChainException(Txt.t(R.string.err_sign, "signature"))
        val txId = TxCodec.bytesToHex(digest)
        return Pair(
            JSONObject()
                .put("raw_data_hex", TxCodec.bytesToHex(bytes))
                .put("signature", JSONArray().put(TxCodec.bytesToHex(sig)))
                .put("txID", txId),
            txId,
        )
    }

    fun submitRent(client: ProxyClient, q: FeeQuote, payTx: JSONObject, mainTx: JSONObject): Result {
        val body = JSONObject().put("quote", q.json).put("payTx", payTx).put("mainTx", mainTx)
        val raw = try {
            client.postLong(RENT_SUBMIT_PATH, body.toString(), SUBMIT_TIMEOUT_MS)
        } catch (e: HttpRejectedException) {
            // The rejection body may not be JSON. Then the code is empty, and reasonKey maps that
            // to busy.
            throw ChainException(Txt.t(R.string.tron_rent_rejected, reason(runCatching { JSONObject(e.body).optString("error") }.getOrNull() ?: "", e.code)))
        }
        val out = JSONObject(raw)
        if (!out.optBoolean("ok")) {
            //Not "failed": the transactions may still have been broadcast.
            throw NetworkUncertainException(out.optString("error", "unknown"))
        }
        // A pending result gives success = null, meaning the outcome is not known yet, as opposed
        // to false.
        val ok = if (out.optBoolean("pending")) null else out.optBoolean("success")
        return Result(out.optString("payTxId"), out.optString("mainTxId"), ok)
    }

    /**
     * The "tr:" prefix is what decodeRentRaw requires; records without it are treated as not rent.
     */
    fun encodeRentRaw(q: FeeQuote, s: RentSigned): String = "tr:" + JSONObject()
        .put("quote", q.json)
        .put("payTx", s.payTx)
        .put("mainTx", s.mainTx)

    fun decodeRentRaw(raw: String?): SavedRent? = runCatching {
        // This return leaves decodeRentRaw itself. The "tr:" prefix keeps rent records apart from
        // "ts:" sponsor records.
        if (raw == null || !raw.startsWith("tr:")) return null
        val j = JSONObject(raw.removePrefix("tr:"))
        SavedRent(FeeQuote(j.getJSONObject("quote")), j.getJSONObject("payTx"), j.getJSONObject("mainTx"))
    }.getOrNull()

    /**
     * The owner is a sender whose address is the fee recipient. Owner sends carry no fee transfer,
     * and check requires a zero fee for them.
     */
    fun isOwner(spec: SponsorSpec, from: String): Boolean = from == spec.feeRecipient

    fun quote(client: ProxyClient, spec: SponsorSpec, from: String, to: String, amount: BigInteger): FeeQuote? {
        return try {
            val body = JSONObject()
                .put("network", spec.name)
                .put("from", from)
                .put("to", to)
                .put("amount", amount.toString())
            FeeQuote.parse(client.post(QUOTE_PATH, body.toString()))
        } catch (e: ChainException) {
            null
        } catch (e: SponsorException) {
            null
        } catch (e: JSONException) {
            null
        }
    }

    /** Whether the quote asks for account activation; a missing field counts as no. */
    fun needsActivation(q: FeeQuote): Boolean = q.json.optBoolean("activate", false)

    /** Checks a quote against what the user asked for and the spec's fee recipient and cap. */
    fun check(q: FeeQuote, spec: SponsorSpec, from: String, to: String, amount: BigInteger) {
        if (q.network != spec.name) throw SponsorException("network")
        if (q.from != from || q.to != to) throw SponsorException("address")
        if (q.amount != amount) throw SponsorException("amount")
        if (q.feeRecipient != spec.feeRecipient) throw SponsorException("fee recipient")
        if (isOwner(spec, from)) {
            //Nothing to authorize: the owner pays no fee.
            if (q.total.signum() != 0) throw SponsorException("fee")
        } else {
            // Non-owners must pay a positive fee no larger than the spec's maxTotal.
            if (q.total.signum() <= 0 || q.total > spec.maxTotal) throw SponsorException("fee")
        }
        //The number that gets signed is `q.total`. If the raw sun string the server sent means
        //something other than that, fail closed.
        if (q.json.optString("fee") != q.total.toString()) throw SponsorException("fee")
    }

    /**
     * Signs the main transfer and, unless the sender is the fee recipient, a USDT fee transfer to
     * it. txIDs are computed locally over the raw bytes. [Signed.feeId] is null when the fee
     * transaction is not built.
     */
    fun sign(
        client: ProxyClient,
        network: NetworkConfig,
        spec: SponsorSpec,
        q: FeeQuote,
        key: PrivateKey,
    ): Signed {
        // One head block is fetched per signing, so the fee and main transfers reference the same
        // block.
        val block = JSONObject(client.post(network.proxyPath + "/wallet/getnowblock", "{}"))
        val raw = block.getJSONObject("block_header").getJSONObject("raw_data")
        val ref = TronRaw.Ref.fromBlock(block.getString("blockID"), raw.getLong("number"))
        // Expiry is the head block time plus ten minutes; both transactions share this expiry and
        // block reference.
        val expires = raw.getLong("timestamp") + EXPIRY_MS
        val now = System.currentTimeMillis()

        val fromHex = "41" + Codec.tronToHex20(q.from)
        val usdtHex = "41" + Codec.tronToHex20(network.usdtContract)
        // The main transfer is stamped one millisecond after the fee transfer. This keeps the two
        // raw transactions distinct even when the fee recipient and amount match the send, so
        // their txIDs never collide.
        val main = signOne(fromHex, usdtHex, ref, expires, key, q.to, q.amount, now + 1)
        if (isOwner(spec, q.from)) {
            return Signed(null, main.first, null, main.second, expires)
        }
        val fee = signOne(fromHex, usdtHex, ref, expires, key, spec.feeRecipient, q.total, now)
        return Signed(fee.first, main.first, fee.second, main.second, expires)
    }

    /** `(tx, txID)`; the txID is SHA-256 of the raw bytes, which is also what `sign` certifies. */
    private fun signOne(
        fromHex: String,
        usdtHex: String,
        ref: TronRaw.Ref,
        expires: Long,
        key: PrivateKey,
        recipient: String,
        amount: BigInteger,
        timestamp: Long,
    ): Pair<JSONObject, String> {
        val raw = TronRaw.trc20Transfer(
            fromHex, usdtHex, "41" + Codec.tronToHex20(recipient), amount, ref, expires, timestamp, FEE_LIMIT,
        )
        val digest = MessageDigest.getInstance("SHA-256").digest(raw)
        val sig = key.sign(digest, Curve.SECP256K1) ?: throw ChainException(Txt.t(R.string.err_sign, "secp256k1"))
        if (sig.size != 65) throw ChainException(Txt.t(R.string.err_sign, "signature"))
        val txId = TxCodec.bytesToHex(digest)
        return Pair(
            JSONObject()
                .put("raw_data_hex", TxCodec.bytesToHex(raw))
                .put("signature", JSONArray().put(TxCodec.bytesToHex(sig)))
                .put("txID", txId),
            txId,
        )
    }

    fun submit(client: ProxyClient, q: FeeQuote, feeTx: JSONObject?, mainTx: JSONObject): Result {
        val body = JSONObject().put("quote", q.json).put("mainTx", mainTx)
        // feeTx is left out entirely for the owner, matching Signed.feeTx being null.
        if (feeTx != null) body.put("feeTx", feeTx)
        val raw = try {
            client.postLong(SUBMIT_PATH, body.toString(), SUBMIT_TIMEOUT_MS)
        } catch (e: HttpRejectedException) {
            //The relay answered and rejected the request.
            throw ChainException(Txt.t(R.string.tron_sponsor_rejected, reason(runCatching { JSONObject(e.body).optString("error") }.getOrNull() ?: "", e.code)))
        }
        val out = JSONObject(raw)
        if (!out.optBoolean("ok")) {
            //Not "failed": the transactions may still have been broadcast.
            throw NetworkUncertainException(out.optString("error", "unknown"))
        }
        val ok = if (out.optBoolean("pending")) null else out.optBoolean("success")
        return Result(out.optString("feeTxId"), out.optString("mainTxId"), ok)
    }

    /** `ts:` + `{quote, feeTx?, mainTx}`. */
    fun encodeRaw(q: FeeQuote, s: Signed): String = "ts:" + JSONObject()
        .put("quote", q.json)
        .put("mainTx", s.mainTx)
        .also { j -> if (s.feeTx != null) j.put("feeTx", s.feeTx) }

    class Saved(val quote: FeeQuote, val feeTx: JSONObject?, val mainTx: JSONObject)

    /** Null for anything else, corrupt included. */
    fun decodeRaw(raw: String?): Saved? = runCatching {
        if (raw == null || !raw.startsWith("ts:")) return null
        val j = JSONObject(raw.removePrefix("ts:"))
        /**
         * feeTx is optional because the owner's send has no fee transaction. quote and mainTx are
         * required, and a record missing either decodes to null.
         */
        Saved(FeeQuote(j.getJSONObject("quote")), j.optJSONObject("feeTx"), j.getJSONObject("mainTx"))
    }.getOrNull()

    /** Raw relay reasons never reach the sender; each maps to a fixed localized sentence. */
    private fun reason(code: String, http: Int): String = Txt.t(reasonKey(code, http))

    /**
     * Maps a relay error code to a message key. Known environmental codes, empty codes and
     * HTTP 409 and above count as busy; other codes ask the user to check the send.
     */
    internal fun reasonKey(code: String, http: Int): Int = when {
        // The first match wins, so "insufficient..." codes map to the balance message even when
        // they end in " failed".
        code.startsWith("insufficient") -> R.string.tron_reason_balance
        code == "quote expired" -> R.string.tron_reason_quote
        code.endsWith(" failed") || code.endsWith("unavailable") ||
            code.endsWith("too expensive") || code.startsWith("rent not") ||
            code.startsWith("energy not") || code == "account not activated" -> R.string.tron_reason_busy
        // Codes not matched above fall through to this. Empty codes and HTTP 409 or higher count
        // as busy; anything else asks the user to check the send.
        code.isEmpty() || http >= 409 -> R.string.tron_reason_busy
        else -> R.string.tron_reason_check
    }
}
