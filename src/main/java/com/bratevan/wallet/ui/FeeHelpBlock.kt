package com.bratevan.wallet.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Probes other accounts for native balance on the selected chain for fee help.
 *
 * Takes [model.accounts] minus current index and looks up [accountAddrs]; runs balance
 * fetch under IO per remaining account.
 *
 * Populates [model] other-native cache and done flag; safe null on fetch failure.
 */
internal class FeeHelpBlock(
  internal val model: WalletViewModel,
  internal val chainId: String,
) {
  internal suspend operator fun invoke() {
    val others = model.accounts.filter { it.index != model.currentAccount }
    for (a in others) {
      // Accounts with no address rows, or none on this chain, get no entry. A failed fetch stores
      // null instead; cancellation propagates.
      val addrs = model.accountAddrs[a.index] ?: continue
      val addr = addrs.firstOrNull { it.chain.id == chainId } ?: continue
      model.otherNative[a.index] = runCatching {
        withContext(Dispatchers.IO) {
          FeeHelpBalanceBlock(addr, model)()
        }
      }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }
    // Set even when every account was skipped or failed.
    model.otherNativeDone = true
  }
}
