package com.bratevan.wallet.ui

import androidx.compose.runtime.DisposableEffectResult

/** Marks the wallet as no longer visible when the effect is disposed. */
internal class WalletVisibilityDisposable(
    private val vm: WalletViewModel,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts on changed keys.
     */
    override fun dispose() {
        vm.setWalletVisible(false)
    }
}
