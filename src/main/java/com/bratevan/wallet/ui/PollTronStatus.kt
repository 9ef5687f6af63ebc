package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.TxStatus

/** Status of [mainId] on the chain of [p]. */
internal suspend fun WalletViewModel.pollTronStatus(p: PreparedTx, mainId: String): TxStatus =
    p.chain.txStatus(client, mainId)
