/*
 * Draws the localized wipe confirmation label, bold and in the theme's bad colour, unlike the
 * plain secondary-coloured cancel label.
 */
package com.bratevan.wallet.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.BratevanColors

/** 「确定抹除」二次确认按钮的文字。 */
@Composable
fun MeTabWipeButtonText(c: BratevanColors) {
    Text(
        tr(R.string.wipe_confirm),
        color = c.bad,
        fontWeight = FontWeight.Bold,
    )
}
