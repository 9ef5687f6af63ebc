/*
 * Implements a composable lambda that renders a text button; clicking it writes false into the
 * shared picking state, recomposing whatever reads it.
 */
package com.bratevan.wallet.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.BratevanColors

/** Cancel button that closes the wallet picker. */
private class WalletTabContent(
    private val picking: MutableState<Boolean>,
    private val c: BratevanColors,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        TextButton(onClick = { picking.value = false }) {
            // The label color comes from the passed palette, not the Material theme.
            Text(tr(R.string.cancel), color = c.sub)
        }
    }
}
