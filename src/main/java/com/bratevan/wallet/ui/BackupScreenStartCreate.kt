/*
 * A no-argument callback that forwards each invocation to viewModel.startCreate.
 */
package com.bratevan.wallet.ui

internal class BackupScreenStartCreate(
    private val viewModel: WalletViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.startCreate()
}
