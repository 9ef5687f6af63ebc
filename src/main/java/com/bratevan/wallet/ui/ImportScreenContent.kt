/*
 * Renders the import button inside a Column and decides what a press does, using state the caller
 * owns. Key mode picks which validator checks the text. With no home screen, the text goes
 * straight to vm.submitImport and its result becomes the error. Otherwise, invalid input sets a
 * localized error and valid input requests a password from the auth gate before importing. The
 * button stays disabled for blank text or while an import is busy.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.Credential
import com.bratevan.wallet.wallet.WalletService

internal class ImportScreenContent(
    private val home: Screen.Home?,
    private val vm: WalletViewModel,
    private val auth: AuthGate?,
    private val authTitle: String,
    private val keyMode: MutableState<Boolean>,
    private val text: MutableState<String>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The wizard flow (no home screen) also shows the Terms line below the button.
        TvButton(
            text = tr(R.string.import_btn),
            onClick = {
                val ok =
                    if (keyMode.value) {
                        WalletService.isValidPrivateKey(text.value)
                    } else {
                        WalletService.isValidMnemonic(text.value)
                    }
                if (home == null) {
                    // Wizard: no auth step.
                    error.value = vm.submitImport(text.value)
                } else if (!ok) {
                    error.value =
                        Txt.t(
                            if (keyMode.value) R.string.err_private_key_invalid else R.string.err_import_invalid,
                        )
                } else {
                    // The text and mode are captured before the auth request because the callback
                    // clears the text field before calling importWallet.
                    val phrase = text.value
                    val key = keyMode.value
                    // With a null auth gate, a press with valid input does nothing.
                    auth?.request(authTitle, true) { cred ->
                        val password = (cred as? Credential.Password)?.value ?: return@request
                        text.value = ""
                        vm.importWallet(phrase, password, key)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("import_btn"),
            enabled = text.value.isNotBlank() && !vm.importWalletBusy,
        )
        if (home == null) TermsLine(vm)
    }
}
