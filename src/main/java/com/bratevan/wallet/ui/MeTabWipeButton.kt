/*
 * A button that closes the wipe confirmation and then wipes the wallet.
 */
package com.bratevan.wallet.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bratevan.wallet.ui.theme.BratevanColors

/** 「确定抹除」按钮：关闭确认框并抹除钱包。 */
@Composable
fun MeTabWipeButton(
    vm: WalletViewModel,
    askWipe: MutableState<Boolean>,
    c: BratevanColors,
) {
    // askWipe is cleared before vm.wipe() runs, so the confirmation is dismissed first within the
    // same click.
    TextButton(
        onClick = {
            askWipe.value = false
            vm.wipe()
        },
    ) { MeTabWipeButtonText(c) }
}
