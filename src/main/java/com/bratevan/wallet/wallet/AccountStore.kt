/*
 * Keeps the account list and the current selection in private shared preferences, under the keys
 * "list" and "current". Every operation re-reads the stored list, lets AccountList compute the
 * change, and writes the result back synchronously.
 */
package com.bratevan.wallet.wallet

import android.content.Context

/**
 * Persists the account list (name/avatar metadata) and which account is
 * current.
 */
class AccountStore(context: Context) {
    private val prefs = context.getSharedPreferences("accounts", Context.MODE_PRIVATE)

    fun list(): List<Account> = AccountList.decode(prefs.getString("list", null))

    /**
     * commit() blocks until the write finishes. A failed write throws IllegalStateException.
     */
    private fun save(list: List<Account>) = check(
        prefs.edit().putString("list", AccountList.encode(list)).commit()
    ) { "account metadata write failed" }

    /** Stored current index if it still exists, otherwise the first account's index. */
    var current: Int
        get() = prefs.getInt("current", 0).takeIf { i -> list().any { it.index == i } }
            ?: list().first().index
        set(v) { prefs.edit().putInt("current", v).apply() }

    /**
     * Storage is written only when an account was created. Null means a cap was reached.
     */
    fun add(walletId: Int): Account? = AccountList.addNext(list(), walletId)?.let {
        save(it.first)
        it.second
    }

    fun addThrough(walletId: Int, lastDerivation: Int): List<Account> {
        val (next, added) = AccountList.addThrough(list(), walletId, lastDerivation)
        // Skips the write when every derivation already existed or the cap was full.
        if (added.isNotEmpty()) save(next)
        return added
    }

    /**
     * If validation throws, nothing is saved.
     */
    fun reconcileWallets(kinds: Map<Int, WalletKind>): List<Account> =
        AccountList.reconcile(list(), kinds).also(::save)

    /**
     * An index not in the list leaves the list unchanged but still rewrites it.
     */
    fun update(a: Account) =
        save(list().map { if (it.index == a.index) a else it })

    /**
     * Afterwards list() yields the default account 0 and current falls back to it.
     */
    fun clear() = prefs.edit().clear().apply()

    companion object {
        const val MAX = AccountList.MAX
        const val NAME_MAX = 20
        const val PER_WALLET = AccountList.PER_WALLET
    }
}
