@file:JvmName("ChainAdapterKt")

package com.bratevan.wallet.chain

// Sponsor-fee recipients for mainnet and testnet.
const val MAINNET_FEE_RECIPIENT = "0xAcC49696e3220Fda85620D44F53D80d98cC07F56"
/**
 * Used as the SponsorSpec recipient in each network's config.
 */
const val TESTNET_FEE_RECIPIENT = "0xDE808CD01582270eC32a8a8462C92B85000eA754"

/**
 * Network switch: when true, adapters use their testnet config.
 */
val USE_TESTNET = false
