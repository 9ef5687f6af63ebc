package com.bratevan.wallet.chain

import org.json.JSONObject

/**
 * The fetched operation call and optional authorisation call, each paired
 * with its hash.
 */
class VerifiedCalls(
    val opItem: JSONObject,
    val authItem: JSONObject?,
    val opHash: ByteArray,
    val authHash: ByteArray?,
)
