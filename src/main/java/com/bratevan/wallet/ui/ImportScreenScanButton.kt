/*
 * Draws a 44 dp scan icon button, tinted with the theme text color, whose press only sets the
 * shared scanning flag to true. This code never sets the flag back to false, so turning scanning
 * off is left to whoever else holds that state.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.BratevanColors

internal class ImportScreenScanButton(
    private val scanning: MutableState<Boolean>,
    private val colors: BratevanColors,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { scanning.value = true },
            modifier = Modifier.size(44.dp).testTag("import_scan"),
        ) {
            // The icon is drawn at 22 dp within the 44 dp button's touch area.
            Icon(
                painter = painterResource(R.drawable.ic_scan),
                contentDescription = tr(R.string.import_scan),
                modifier = Modifier.size(22.dp),
                tint = colors.text,
            )
        }
    }
}
