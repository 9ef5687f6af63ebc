/*
 * Draws the wallet tab's scan icon at 22 dp, tinted with the theme's main text colour.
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

/** 钱包页扫码图标。 */
@Composable
fun WalletTabScanIcon(
    c: BratevanColors,
) {
    // contentDescription is localized through tr so screen readers announce the scan action. The
    // icon has no click handling of its own.
    Icon(
        painterResource(R.drawable.ic_scan),
        contentDescription = tr(R.string.scan),
        modifier = Modifier.size(22.dp),
        tint = c.text,
    )
}
