package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.TxRecord

/** A transaction record paired with the chain that produced it. */
data class ChainRecord(val chain: ChainAdapter, val record: TxRecord)
