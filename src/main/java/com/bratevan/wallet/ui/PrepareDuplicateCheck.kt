package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.wallet.ChainAddress

/** Duplicate check for a prepared transfer (see [WalletViewModel.isRecentDuplicate]). */
internal class PrepareDuplicateCheck(
    private val viewModel: WalletViewModel,
    private val tx: PreparedTx,
    private val from: ChainAddress,
) {
    /** Whether the transfer is a recent duplicate. */
    suspend operator fun invoke(): Boolean = viewModel.isRecentDuplicate(tx, from.account)
}
