/*
 * Records mainId as sent in sentStore under the transaction's chain id and path.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx

internal suspend fun WalletViewModel.pollTronMarkSent(
    p: PreparedTx,
    path: String,
    mainId: String
) = sentStore.markSent(p.chain.id, path, mainId)
