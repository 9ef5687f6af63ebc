package com.bratevan.wallet.chain

import com.bratevan.wallet.i18n.Txt

/**
 * One network of a chain: its proxy path, USDT contract, explorer URL prefixes and, on EVM, its
 * chain id and optional sponsor. [label] is given as a string resource and read as text.
 */
class NetworkConfig(
    label: Int,
    val proxyPath: String,
    val usdtContract: String,
    val usdtDecimals: Int,
    val explorerAddr: String,
    val explorerTxUrl: String,
    val testnet: Boolean,
    val chainId: Long = 0L,
    val sponsor: SponsorSpec? = null,
) {
    private val labelRes = label

    /** The network's name in the UI language. */
    val label: String get() = Txt.t(labelRes)
}
