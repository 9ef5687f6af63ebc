/*
 * Pairs an address with an optional account, a use count and last-use value.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.Account

data class AddressSuggestion(
    val address: String,
    val account: Account?,
    val count: Int,
    val lastUsed: Long
)
