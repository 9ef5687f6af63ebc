/*
 * Renders the Me tab's security settings in a fixed order: a recovery-phrase row, an optional
 * biometric switch row, and a read-only auto-lock row. The recovery-phrase row and the switch both
 * go through AuthGate before they call the view model. The switch shows state that it reads from
 * the view model and changes it only through view-model calls.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.BratevanColors
import com.bratevan.wallet.wallet.Credential

/**
 * Password/biometric rows plus the auto-lock note of the Me tab.
 */
class MeTabAuthRowContent(
    private val auth: AuthGate,
    private val authTitle: String,
    private val vm: WalletViewModel,
    private val home: Screen.Home,
    private val bioAvailable: Boolean,
    private val colors: BratevanColors,
    private val bioAuthTitle: String,
) {
    /**
     * Each recomposition rebuilds the rows from the current view-model fields, so no state is kept
     * in this class.
     */
    @Composable
    operator fun invoke() {
        // Viewing the recovery phrase goes through the auth gate first.
        SettingRow(
            tr(R.string.me_view_mnemonic),
            tr(R.string.me_needs_auth),
            testTag = "me_mnemonic",
        ) {
            // vm.viewMnemonic is called only from the gate's callback, which passes on the
            // credential the gate supplies along with the current home screen.
            auth.request(authTitle) {
                vm.viewMnemonic(home, it)
            }
        }
        // When bioAvailable is false the whole row is skipped, so the switch cannot be reached.
        if (bioAvailable) Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A weight of 1f lets the title take all spare width, which pushes the switch to the
            // row's end.
            Text(
                tr(R.string.bio_title),
                color = colors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Show the toggle ON while an enroll is pending and whenever
            // biometrics are already enabled.
            val on = vm.biometricEnabled || vm.bioEnrollPending != null
            // The switch has no local state, so its position changes only after biometricEnabled
            // or bioEnrollPending change.
            TvSwitch(
                on,
                {
                    // Turning the switch on asks the gate for a password only and passes its value
                    // to startBioEnroll. Any other credential type is dropped without a call.
                    if (it) auth.request(bioAuthTitle, passwordOnly = true) { c ->
                        if (c is Credential.Password) vm.startBioEnroll(c.value)
                    } else {
                        // Turning the switch off needs no authentication.
                        vm.disableBiometric()
                    }
                },
                Modifier.testTag("me_bio"),
            )
        }
        // Shown read-only.
        SettingRow(
            tr(R.string.me_auto_lock), tr(R.string.me_auto_lock_value),
        )
    }
}
