/*
 * Adds a stored account; runAddAccount treats null as reaching the account limit.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.Account

internal fun WalletViewModel.addStoredAccount(): Account? {
    return accountStore.add()
}
