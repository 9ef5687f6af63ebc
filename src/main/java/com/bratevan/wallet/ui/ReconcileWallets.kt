/*
 * Runs the account store's reconciliation against the wallet kinds on the Default dispatcher,
 * keeping it off the caller's thread, and returns the resulting accounts.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.WalletKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Account list reconciled against the given wallets. */
internal suspend fun reconcileWallets(
    model: WalletViewModel,
    kinds: Map<Int, WalletKind>,
): List<Account> = withContext(Dispatchers.Default) {
    model.accountStore.reconcileWallets(kinds)
}
