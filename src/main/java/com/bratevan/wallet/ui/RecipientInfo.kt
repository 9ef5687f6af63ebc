package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.wallet.Account

/**
 * What is known about a recipient address: one of the user's own accounts, how often it was sent
 * to before, or the known address it imitates (set only for unknown recipients).
 */
data class RecipientInfo(
    val ownAccount: Account?,
    val usedCount: Int,
    val lookAlikeOf: String?,
)

/** The prepared transfer last handed to a confirm; compared by identity against a double tap. */
typealias Submitted = PreparedTx
