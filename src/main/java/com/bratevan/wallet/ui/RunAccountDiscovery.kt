package com.bratevan.wallet.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/** HD account auto-discovery: look through the derived accounts of [walletId]
 *  for any whose addresses hold a balance, and register them. Checks every
 *  address of each candidate account concurrently ([checkAddressesFunded]).
 *  Stops early after 2 consecutive empty accounts. Waits for [previous] to
 *  finish before starting. */
suspend fun runAccountDiscovery(previous: Job?, viewModel: WalletViewModel, walletId: Int) {
    previous?.join()
    var lastKnownAccount = 0
    var emptyStreak = 0
    // Scanning starts at 1, so lastKnownAccount staying 0 means none was funded.
    for (acctIdx in 1..19) {
        // A missing pool entry ends the scan; later indices are never probed.
        val addrs = viewModel.pool[walletId to acctIdx] ?: break
        val results = checkAddressesFunded(addrs, viewModel)
        when {
            results.any { it == true } -> { lastKnownAccount = acctIdx; emptyStreak = 0 }
            // Also true for an empty addrs list, so an address-less account counts as empty.
            results.none { it != false } -> { emptyStreak++; if (emptyStreak >= WalletViewModel.DISCOVERY_GAP) break } // Empty here so far
            // else: some balance lookup failed — can't tell, neither count nor reset the streak
        }
    }
    if (lastKnownAccount == 0) return // No funded account found
    val added = withContext(Dispatchers.IO) { viewModel.addDiscoveredAccounts(walletId, lastKnownAccount) }
    // Store each new account's pooled addresses under its account index.
    for (acct in added) {
        val addrs = viewModel.pool[walletId to acct.derivationIndex] ?: continue
        // Pool lookup uses derivationIndex; stored addresses are keyed and tagged by index.
        viewModel.accountAddrs[acct.index] = addrs.map { it.copy(account = acct.index) }
    }
    viewModel.accounts = withContext(Dispatchers.IO) { LoadAccountsList(viewModel)() }
    viewModel.discoveredAccounts += added.size
}
