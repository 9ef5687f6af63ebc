/*
 * Returns the account store's list; runAddAccount calls it on the IO dispatcher.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.Account

internal fun WalletViewModel.loadAccounts(): List<Account> = accountStore.list()
