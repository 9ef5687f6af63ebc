/*
 * Suspends to list the accounts held in the view model's account store.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.Account

internal class LoadAccountsList(
    private val viewModel: WalletViewModel,
) {
    suspend operator fun invoke(): List<Account> =
        viewModel.accountStore.list()
}
