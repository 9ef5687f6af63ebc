/*
 * Draws a fixed 22 dp refresh icon in the theme's text color, labeled with the localized refresh
 * string; it reads no state and has no click handler of its own.
 */
package com.bratevan.wallet.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.BratevanColors

/** The wallet header's refresh icon. */
class WalletTabRefreshIcon(
    private val colors: BratevanColors,
) {
    @Composable
    operator fun invoke() {
        Icon(
            painterResource(R.drawable.ic_refresh),
            contentDescription = tr(R.string.refresh),
            Modifier.size(22.dp),
            tint = colors.text,
        )
    }
}
