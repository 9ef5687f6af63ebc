/*
 * Suspends to derive chain addresses from a mnemonic for the given account indices, keyed by
 * index.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.ChainAddress
import com.bratevan.wallet.wallet.WalletService

internal class DeriveAccountsAction(
    private val mnemonic: String,
    private val indices: List<Int>,
) {
    suspend operator fun invoke(): Map<Int, List<ChainAddress>> =
        WalletService.deriveAccounts(mnemonic, indices)
}
