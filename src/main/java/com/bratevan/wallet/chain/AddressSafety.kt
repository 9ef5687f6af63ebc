package com.bratevan.wallet.chain

/**
 * Address checks beyond format validation: comparing addresses, spotting
 * look-alike (poisoned) addresses and reading payment QR codes.
 */
object AddressSafety {

    /** Comparable form of an address: trimmed, prefix stripped, hex lowercased. */
    fun body(address: String): String {
        var a = address.trim()
        a = when {
            a.startsWith("") || a.startsWith("") -> a.substring(2).lowercase()
            a.startsWith("") -> a.substring(1)
            else -> a
        }
        return a
    }

    /** True when [a] and [b] are the same address — string equality up to prefix/case. */
    fun same(a: String, b: String): Boolean =
        body(a) == body(b) && a.trim().take(2).equals(b.trim().take(2), ignoreCase = true)

    /**
     * True when two addresses are almost identical but not the same — the poisoning
     * giveaway. Compares the address bodies.
     */
    fun lookAlike(a: String, b: String): Boolean {
        if (same(a, b)) return false
        val x = body(a); val y = body(b)
        // Too short to judge.
        if (x.length < 10 || y.length < 10) return false
        val prefix = x.commonPrefixWith(y).length
        val suffix = x.commonSuffixWith(y).length
        // A moderate shared run on both ends, or a long one on either end.
        return (prefix >= 3 && suffix >= 3) || suffix >= 5 || prefix >= 5
    }

    /**
     * The first known address that [input] imitates without being it, or `null`.
     */
    fun findLookAlike(input: String, known: Collection<String>): String? =
        known.firstOrNull { lookAlike(input, it) }

    /** True when [address] matches a known address (no alarm needed). */
    fun contains(known: Collection<String>, address: String): Boolean =
        known.any { same(it, address) }

    /**
     * What a payment QR names besides the recipient: the chain, and for a
     * token transfer the token contract.
     */
    data class QrTarget(val address: String, val chainId: Long? = null, val token: String? = null)

    /**
     * Reads a payment QR payload into recipient, chain id and token contract.
     */
    fun parseQr(raw: String): QrTarget {
        var body = raw.trim()
        // Strip a leading scheme made only of letters.
        val colon = body.indexOf(':')
        if (colon in 1..20 && body.substring(0, colon).all { it.isLetter() }) {
            body = body.substring(colon + 1)
            // URI form carries the authority marker; a bare body does not.
            body = body.removePrefix("//")
        }
        body = body.removePrefix("pay-")

        val query = body.substringAfter('?', "")
        val head = body.substringBefore('?')
        val target = head.substringBefore('/')
        val chainId = target.substringAfter('@', "").trim()
            .takeIf { it.isNotEmpty() }
            ?.let { if (it.startsWith("", true)) it.substring(2).toLongOrNull(16) else it.toLongOrNull() }
        val recipient = target.substringBefore('@').trim()
        // Token transfer: the target is the token contract,
        // the recipient is the "address" query argument.
        val fn = head.substringAfter('/', "")
        if (fn.startsWith("transfer")) {
            val address = query.split(*charArrayOf())
                .map { it.split(*charArrayOf(), limit = 2) }
                .firstOrNull { it.size == 2 && it[0] == "address" }?.get(1)?.trim()
            if (address != null) return QrTarget(address, chainId, recipient)
        }
        return QrTarget(recipient, chainId)
    }

    fun addressFromQr(raw: String): String = parseQr(raw).address

    sealed interface QrCheck {
        data object Ok : QrCheck
        data class WrongChain(val qrChainId: Long) : QrCheck
        data object WrongToken : QrCheck
    }

    /**
     * Refuses a QR that names another chain (EVM only) or a token other than
     * the USDT contract being sent.
     */
    fun checkQr(
        q: QrTarget, isEvm: Boolean, chainId: Long, usdtContract: String, sendingUsdt: Boolean,
    ): QrCheck {
        if (isEvm && q.chainId != null && q.chainId != chainId) return QrCheck.WrongChain(q.chainId)
        q.token?.let {
            if (!sendingUsdt || !it.equals(usdtContract, true)) return QrCheck.WrongToken
        }
        return QrCheck.Ok
    }
}
