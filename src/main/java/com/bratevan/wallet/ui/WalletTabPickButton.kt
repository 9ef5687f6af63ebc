/*
 * A text button that dismisses a picker by clearing the caller's picking flag.
 */
package com.bratevan.wallet.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bratevan.wallet.ui.theme.BratevanColors

/** 取消按钮：关闭选择。 */
@Composable
fun WalletTabPickButton(
    picking: MutableState<Boolean>,
    c: BratevanColors,
) {
    // This only writes false, and the caller reading picking decides what closes.
    TextButton(
        onClick = { picking.value = false },
    ) { WalletTabCancelButtonText(c) }
}
