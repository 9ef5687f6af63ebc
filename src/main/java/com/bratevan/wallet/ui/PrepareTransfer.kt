/*
 * Builds a PreparedTx by handing the chain adapter the client, the sender's address, the kind and
 * the amount.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.wallet.ChainAddress

import java.math.BigInteger

/**
 * The recipient is trimmed before it reaches the adapter.
 */
internal suspend fun WalletViewModel.prepareTransfer(
    chain: ChainAdapter,
    from: ChainAddress,
    to: String,
    kind: TxKind,
    amount: BigInteger
): PreparedTx = chain.prepareTransfer(client, from.address, to.trim(), kind, amount)
