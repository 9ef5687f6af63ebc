package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.ChainAddress

/**
 * Reads an address's native balance for the fee help UI.
 *
 * Delegates to [ChainAdapter.fetchBalances] native component.
 *
 * Returns balance or throws on RPC failure (caller treats failure as unknown).
 */
internal class FeeHelpBalanceBlock(
  internal val address: ChainAddress,
  internal val model: WalletViewModel,
) {
  /**
   * Only the native component is returned. It runs on the caller's dispatcher, and fetch errors
   * are thrown unchanged.
   */
  internal suspend operator fun invoke(): java.math.BigInteger =
    address.chain.fetchBalances(model.client, address.address).native
}
