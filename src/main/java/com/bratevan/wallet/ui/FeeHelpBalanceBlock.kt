package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.ChainAddress

/**
 * Tilanteeseen: Reads an address's native balance for the fee help UI.
 *
 * Valinta: Delegates to [ChainAdapter.fetchBalances] native component.
 *
 * Seuraus: Returns balance or throws on RPC failure (caller treats failure as unknown).
 *
 * Tilanteeseen: Reads native fee balance for the given chain address.
 * Valinta: Uses [ChainAdapter.fetchBalances] native field only.
 * Seuraus: Returns the `BigInteger` balance; fetch failures are thrown to the caller.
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
