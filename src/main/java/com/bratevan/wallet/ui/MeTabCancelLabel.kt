/*
 * Draws the localized cancel label in the theme's sub color, as a RowScope extension so it can
 * serve as button content.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.BratevanColors

/** The wipe dialog's cancel button label. */
class MeTabCancelLabel(
    private val colors: BratevanColors,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(tr(R.string.cancel), color = colors.sub)
    }
}
