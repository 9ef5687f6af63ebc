/*
 * Renders a cancel label inside a row's content, as localized text in the palette's sub color.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.BratevanColors

@Composable
private fun RowScope.EditAccountCancelLabel(colors: BratevanColors) {
    // The RowScope receiver is not used in the body; it only limits where this label can be
    // called.
    Text(
        tr(R.string.cancel),
        color = colors.sub
    )
}
