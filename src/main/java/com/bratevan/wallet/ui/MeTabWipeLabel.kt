/*
 * Draws the localized wipe-confirm label in bold with the theme's bad color, as a RowScope
 * extension invoked inside a button's row content.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.BratevanColors

/** The wipe dialog's confirm button label. */
class MeTabWipeLabel(
    private val colors: BratevanColors,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(tr(R.string.wipe_confirm), color = colors.bad, fontWeight = FontWeight.Bold)
    }
}
