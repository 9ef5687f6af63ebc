package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.TxKind

import java.math.BigInteger

/** Prepares a one-unit native transfer from the send screen's address to the trimmed recipient. */
internal class MaxNativeTransfer(
    private val chain: ChainAdapter,
    private val model: WalletViewModel,
    private val send: Screen.Send,
    private val to: String,
) {
    /**
     * Amount is one base unit; only the recipient is trimmed, the sender address is passed as
     * stored.
     */
    suspend operator fun invoke(): PreparedTx = chain.prepareTransfer(model.client, send.from.address, to.trim(), TxKind.NATIVE, BigInteger.ONE)
}
