/*
 * Draws an 18 dp icon tinted with the sub color, whose image and accessibility text both follow
 * vm.hideBalance.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.BratevanColors

/** The wallet header's hide/show-balance toggle icon. */
class WalletTabHideBalanceIcon(
    private val vm: WalletViewModel,
    private val colors: BratevanColors,
) {
    @Composable
    operator fun invoke() {
        // When hideBalance is true the eye-off image is paired with the show_balance text; when it
        // is false the eye image is paired with hide_balance.
        Icon(
            painterResource(if (vm.hideBalance) R.drawable.ic_eye_off else R.drawable.ic_eye),
            contentDescription = tr(
                if (vm.hideBalance) R.string.show_balance else R.string.hide_balance),
            Modifier.size(18.dp),
            tint = colors.sub,
        )
    }
}
