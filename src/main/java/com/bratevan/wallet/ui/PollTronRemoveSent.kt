/*
 * Deletes mainId's sent record from sentStore under the transaction's chain id and path.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx

internal suspend fun WalletViewModel.pollTronRemoveSent(
    p: PreparedTx,
    path: String,
    mainId: String
) = sentStore.remove(p.chain.id, path, mainId)
