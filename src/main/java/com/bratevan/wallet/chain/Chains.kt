/*
 * Lists the three registered chain adapters and finds every chain that accepts a given address.
 */
package com.bratevan.wallet.chain

object Chains {
    val all: List<ChainAdapter> = listOf(EthereumAdapter, TronAdapter, BscAdapter)
    fun networksForAddress(address: String): List<ChainAdapter> =
        all.filter { it.isValidAddress(address) }
}
