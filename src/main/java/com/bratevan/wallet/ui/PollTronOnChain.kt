package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx

/** Whether [mainId] is already known on the chain of [p]. */
internal suspend fun WalletViewModel.pollTronOnChain(p: PreparedTx, mainId: String) =
    p.chain.isKnown(client, mainId)
