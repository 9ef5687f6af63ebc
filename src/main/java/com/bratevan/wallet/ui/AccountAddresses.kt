/*
 * Derives address lists per wallet and derivation index, then gives each account the list matching
 * its wallet and derivation index, relabelled with the account's own index.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.AccountList
import com.bratevan.wallet.wallet.ChainAddress
import com.bratevan.wallet.wallet.WalletKind
import com.bratevan.wallet.wallet.WalletSecrets
import com.bratevan.wallet.wallet.WalletService

/**
 * Derive the chain addresses for every wallet.
 * Returns `account index -> addresses`, plus the derived addresses keyed by
 * `(wallet id, derivation index)`.
 */
internal fun loadAccountAddresses(
    kinds: Map<Int, WalletKind>,
    list: List<Account>,
    wallets: WalletSecrets,
): Pair<Map<Int, List<ChainAddress>>, Map<Pair<Int, Int>, List<ChainAddress>>> {
    val derived = HashMap<Pair<Int, Int>, List<ChainAddress>>()
    for ((walletId, kind) in kinds) {
        when (kind) {
            WalletKind.MNEMONIC -> {
                val inWallet = list.filter { it.walletId == walletId }
                // The set merges the fixed range 0 until PER_WALLET with indices accounts already
                // use, without duplicates; for example, used indices 1 and 7 with PER_WALLET of 3
                // give {0, 1, 2, 7}.
                val wanted = (0 until AccountList.PER_WALLET).toSet() + inWallet.map { it.derivationIndex }
                WalletService.deriveAccounts(wallets.mnemonicOf(walletId), wanted.toList())
                    .forEach { (i, addrs) -> derived[walletId to i] = addrs }
            }
            // A private-key wallet yields a single address list, stored only under derivation
            // index 0.
            WalletKind.PRIVATE_KEY ->
                derived[walletId to 0] = WalletService.keyAddresses(wallets.privateKeyOf(walletId))
        }
    }
    // getValue throws if an account's wallet is missing from kinds or its derivation index was not
    // derived; if two accounts share an index, the later one wins.
    val byAccountIndex = list.associate { a ->
        a.index to derived.getValue(a.walletId to a.derivationIndex)
            .map { it.copy(account = a.index) } // present under the account's own index
    }
    return byAccountIndex to derived
}
