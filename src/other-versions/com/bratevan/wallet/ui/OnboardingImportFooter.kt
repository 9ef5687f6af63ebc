package com.bratevan.wallet.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.bratevan.wallet.R

/**
 * ImportScreen's footer in another version: PrimaryButton, vm.importMnemonic / vm.importPrivateKey
 * returning the error text, and AuthGate.confirm. None of these exist in this version, whose
 * footer is [ImportScreenContent]. Nothing calls this; it stays out of the build.
 */
@Composable
private fun ImportScreenFooterOther(
    vm: WalletViewModel, home: Screen.Home?, gate: AuthGate?, authReason: String,
    text: String, keyMode: Boolean, errorState: MutableState<String?>,
) {
    var error by errorState
            PrimaryButton(
                tr(if (home == null) R.string.welcome_import else R.string.wallet_import_title),
                modifier = Modifier.testTag("import_submit"),
                enabled = text.isNotBlank(),
            ) {
                // The returned message becomes the error, and a null result clears it.
                val submit = {
                    error = if (keyMode) vm.importPrivateKey(text, home) else vm.importMnemonic(text, home)
                }
                // Import inside the app asks the auth gate first.
                if (gate != null) gate.confirm(authReason, submit) else submit()
            }
}
