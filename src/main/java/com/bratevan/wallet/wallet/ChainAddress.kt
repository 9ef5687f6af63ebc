package com.bratevan.wallet.wallet

import com.bratevan.wallet.chain.ChainAdapter

/** One Chain's address within a multi-chain Account. */
data class ChainAddress(val chain: ChainAdapter, val address: String, val account: Int = 0)
