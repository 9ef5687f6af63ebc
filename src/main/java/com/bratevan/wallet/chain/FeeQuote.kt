package com.bratevan.wallet.chain

import java.math.BigInteger
import org.json.JSONException
import org.json.JSONObject

/**
 * A sponsor or rent fee quote. [json] is the server's quote, sent back verbatim with the submit and
 * stored with the signed send; the fields are read from it. Amounts are decimal strings in base
 * units; "fee" is the fee ([total]), "expiresAt" the end of validity in ms since the epoch.
 */
class FeeQuote(val json: JSONObject) {
    val network: String = json.getString("network")
    val from: String = json.getString("from")
    val to: String = json.getString("to")
    val amount: BigInteger = big("amount")
    val total: BigInteger = big("fee")
    val feeRecipient: String = json.getString("feeRecipient")
    val expiresAt: Long = json.getLong("expiresAt")

    private fun big(key: String) = json.getString(key).toBigIntegerOrNull() ?: throw JSONException("bad $key")

    /** Whole seconds left at [nowMillis]; 0 or less once expired. */
    fun secondsLeft(nowMillis: Long): Long = Math.floorDiv(expiresAt - nowMillis, 1000L)

    companion object {
        /** The quote in a server reply body; JSONException when it is malformed or a field is missing. */
        fun parse(body: String): FeeQuote = FeeQuote(JSONObject(body))
    }
}
