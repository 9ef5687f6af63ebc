/*
 * Draws the balance visibility icon, picking both the image and the accessibility text from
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

/** 首页总资产眼睛图标：余额隐藏时显示闭眼，否则显示睁眼。 */
@Composable
fun WalletTabBalanceIcon(
    vm: WalletViewModel,
    c: BratevanColors,
) {
    // The description names the opposite action, not the current state. For example, with
    // hideBalance true the closed eye shows and the text is show_balance. The icon is 18 dp and
    // has no click handler of its own.
    Icon(
        painterResource(if (vm.hideBalance) R.drawable.ic_eye_off else R.drawable.ic_eye),
        contentDescription = tr(if (vm.hideBalance) R.string.show_balance else R.string.hide_balance),
        modifier = Modifier.size(18.dp),
        tint = c.sub,
    )
}
