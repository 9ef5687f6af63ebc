package com.bratevan.wallet.chain

/**
 * A chain, node or relay refusal whose message can be shown to the user as it is.
 */
open class ChainException(message: String) : Exception(message)

/**
 * The request may have reached the node or relay, so the outcome is unknown. Never to be treated
 * as a rejection: callers keep the signed transaction, rebroadcast it and poll.
 */
class NetworkUncertainException(message: String) : ChainException(message)

/** The proxy answered HTTP 429. */
class RateLimitedException(message: String) : ChainException(message)

/** The server answered and rejected the request with HTTP [code]; [body] is its reply, which may not be JSON. */
class HttpRejectedException(val code: Int, val body: String, message: String) : ChainException(message)

/** The sponsor's quote or prepared calls fail the local safety checks. Not a [ChainException]. */
class SponsorException(message: String) : Exception(message)
