package com.bratevan.wallet.chain

/**
 * A signed transaction: [raw] is what the adapter broadcasts (0x hex on EVM, Wallet Core's JSON on
 * TRON), [txid] the locally computed hash, [expires] TRON's validity cutoff in ms (0 when unknown).
 */
data class SignedTx(val raw: String, val txid: String, val expires: Long = 0L)
