package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.NetworkConfig
import com.bratevan.wallet.chain.PreparedTx

/** Forget the sent-store entry kept under [opHash]. */
internal suspend fun removeSentEntry(
    model: WalletViewModel,
    tx: PreparedTx,
    config: NetworkConfig,
    opHash: String,
) =
    model.sentStore.remove(tx.chain.id, config.proxyPath, opHash)
