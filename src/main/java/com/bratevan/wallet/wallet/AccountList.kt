/*
 * Converts account lists to and from a JSON array and computes new or repaired lists without
 * mutating the input. Every operation returns a fresh list, and the callers decide when to persist
 * it. The list index numbers accounts globally across wallets. The pair of walletId and
 * derivationIndex places an account within its wallet. Two caps bound growth: MAX for the whole
 * list and PER_WALLET for the derivation slots of one wallet.
 */
package com.bratevan.wallet.wallet

import org.json.JSONArray
import org.json.JSONObject

/**
 * Account-list codec and index arithmetic. The AccountStore persists through this.
 */
object AccountList {
    /** Global hard cap (all wallets combined). */
    const val MAX = 50

    /** Per-wallet cap on derivation indices. */
    const val PER_WALLET = 20

    /**
     * Returned whenever nothing usable is decoded, so callers never get an empty list.
     */
    private val DEFAULT = listOf(Account(0, null, null))

    /** Tolerant decode: absent/corrupt → single default account #0. */
    fun decode(json: String?): List<Account> {
        if (json == null) return DEFAULT
        // Text that is not a JSON array gives the default rather than an exception.
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return DEFAULT
        val list = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries with a missing or negative index are dropped.
            val index = o.optInt("index", -1)
            if (index < 0) return@mapNotNull null
            // Only the array parse is guarded, so a negative walletId or derivationIndex throws
            // IllegalArgumentException out of decode.
            Account(
                index,
                if (o.has("name")) o.getString("name") else null,
                if (o.has("avatar")) o.getInt("avatar") else null,
                o.optInt("walletId", 0).also { require(it >= 0) },
                o.optInt("derivationIndex", index).also { require(it >= 0) },
            )
        }.distinctBy { it.index }
            .distinctBy { it.walletId to it.derivationIndex }
            .sortedBy { it.index }
        // Reached when every entry was dropped, for example an input of "[]".
        return list.ifEmpty { DEFAULT }
    }

    fun encode(list: List<Account>): String =
        JSONArray().apply {
            list.forEach {
                // Name and avatar keys are written only when non-null, which matches the has()
                // checks in decode.
                put(JSONObject().put("index", it.index)
                    .put("walletId", it.walletId)
                    .put("derivationIndex", it.derivationIndex).also { o ->
                        it.name?.let { n -> o.put("name", n) }
                        it.avatar?.let { a -> o.put("avatar", a) }
                    })
            }
        }.toString()

    /** Next index = highest existing + 1 (never reuse a freed index). */
    private fun nextIndex(list: List<Account>) = (list.maxOfOrNull { it.index } ?: -1) + 1

    /**
     * For example, a wallet holding derivations 0 to 19 gives 19 + 1 = 20, which is not below 20,
     * so it refuses. An empty wallet gives -1 + 1 = 0 and is allowed.
     */
    fun canAdd(list: List<Account>, walletId: Int): Boolean =
        list.size < MAX && (list
            .filter { it.walletId == walletId }
            .maxOfOrNull { it.derivationIndex } ?: -1) + 1 < PER_WALLET

    /** Appends the next derivation in the given wallet. */
    fun addNext(list: List<Account>, walletId: Int): Pair<List<Account>, Account>? {
        if (!canAdd(list, walletId)) return null
        // Gaps below the highest derivation are not refilled here; addThrough covers that.
        val lastDerivation = list.filter { it.walletId == walletId }
            .maxOfOrNull { it.derivationIndex } ?: -1
        // The list index comes from the global maximum, while the derivation comes from this
        // wallet's maximum only.
        val account = Account(nextIndex(list), null, null, walletId, lastDerivation + 1)
        return (list + account) to account
    }

    /**
     * Adds every missing derivation from 0 through lastDerivation (capped) for
     * the given wallet, while the global cap allows.
     */
    fun addThrough(
        list: List<Account>,
        walletId: Int,
        lastDerivation: Int,
    ): Pair<List<Account>, List<Account>> {
        var next = list
        val added = mutableListOf<Account>()
        // For example, lastDerivation 25 is capped to 19. If derivations 0 and 2 exist, the loop
        // adds 1 and then 3 to 19.
        for (derivation in 0..lastDerivation.coerceAtMost(PER_WALLET - 1)) {
            // Stops partway at the global cap, so the caller may get fewer accounts than
            // requested.
            if (next.size >= MAX) break
            if (next.none { it.walletId == walletId && it.derivationIndex == derivation }) {
                val account = Account(nextIndex(next), null, null, walletId, derivation)
                next = next + account
                added += account
            }
        }
        return next to added
    }

    /** Validates accounts against the wallet kinds and gives each wallet without one a first account. */
    fun reconcile(list: List<Account>, kinds: Map<Int, WalletKind>): List<Account> {
        // Each failed rule throws IllegalArgumentException, and no repaired list is returned.
        require(list.all { it.walletId in kinds }) { "missing encrypted wallet" }
        require(list.all {
            kinds[it.walletId] != WalletKind.PRIVATE_KEY || it.derivationIndex == 0
        }) { "invalid private key account" }
        // Accounts of wallet 0 are exempt from the derivation cap.
        require(list.all { it.derivationIndex < PER_WALLET || it.walletId == 0 }) {
            "invalid derivation"
        }
        // Keys are visited in ascending order, so wallets lacking an account receive consecutive
        // new indexes in walletId order.
        return kinds.keys.sorted().fold(list) { next, walletId ->
            if (next.any { it.walletId == walletId }) next else {
                // Adding the first account to a wallet fails outright at the cap instead of
                // skipping that wallet.
                require(next.size < MAX) { "wallet limit" }
                next + Account(nextIndex(next), null, null, walletId, 0)
            }
        }
    }
}
