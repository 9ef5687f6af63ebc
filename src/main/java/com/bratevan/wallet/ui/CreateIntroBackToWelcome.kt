/*
 * A no-argument callback that forwards each invocation to viewModel.backToWelcome.
 */
package com.bratevan.wallet.ui

internal class CreateIntroBackToWelcome(
    private val viewModel: WalletViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.backToWelcome()
}
