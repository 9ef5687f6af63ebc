/*
 * Holds one account's list index, optional name and avatar, wallet and derivation slot.
 */
package com.bratevan.wallet.wallet

data class Account(
    val index: Int,
    val name: String?,
    val avatar: Int?,
    val walletId: Int = 0,
    val derivationIndex: Int = index,
)
