/*
 * Renders a save label inside a row's content, as bold localized text in the palette's link color.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.BratevanColors

@Composable
private fun RowScope.EditAccountSaveLabel(colors: BratevanColors) {
    // Bold weight and the link color set this label apart from the cancel label, which uses plain
    // sub-colored text.
    Text(
        tr(R.string.save),
        color = colors.link,
        fontWeight = FontWeight.Bold
    )
}
