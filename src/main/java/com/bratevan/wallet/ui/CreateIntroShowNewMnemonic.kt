/*
 * A no-argument callback that forwards each invocation to viewModel.showNewMnemonic.
 */
package com.bratevan.wallet.ui

internal class CreateIntroShowNewMnemonic(
    private val viewModel: WalletViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.showNewMnemonic()
}
