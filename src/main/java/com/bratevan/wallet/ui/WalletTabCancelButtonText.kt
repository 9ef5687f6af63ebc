/*
 * Draws the localized cancel label in the secondary theme colour. WalletTabPickButton uses it as
 * its content.
 */
package com.bratevan.wallet.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.BratevanColors

/** 取消按钮文字。 */
@Composable
fun WalletTabCancelButtonText(c: BratevanColors) {
    Text(
        tr(R.string.cancel),
        color = c.sub,
    )
}
