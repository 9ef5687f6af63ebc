package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.wallet.ChainAddress
import com.bratevan.wallet.wallet.SentLog

/** Look up a pending unknown entry for the sender (see [WalletViewModel.pendingUnknown]). */
internal class PrepareUnknownEntry(
    private val viewModel: WalletViewModel,
    private val chain: ChainAdapter,
    private val from: ChainAddress,
) {
    /** The pending unknown entry, if one exists. */
    suspend operator fun invoke(): SentLog.Entry? = viewModel.pendingUnknown(chain, from.address)
}
