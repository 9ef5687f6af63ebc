package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv
import com.bratevan.wallet.wallet.Credential

/**
 * Asks who is there before a sensitive action: the biometric prompt when it is on, else (or after
 * the user leaves the prompt) the app password in [Dialog], which Root draws over every screen.
 * [activity] is null outside a FragmentActivity; then only the password is asked.
 */
class AuthGate(private val vm: WalletViewModel, private val activity: FragmentActivity?) {
    private class Ask(val title: String, val onCredential: (Credential) -> Unit)

    private var ask by mutableStateOf<Ask?>(null)

    /**
     * Hands a proven [Credential] to [onCredential]; nothing happens when the user cancels.
     * [passwordOnly] skips biometrics, for callers that need the password itself.
     */
    fun request(title: String, passwordOnly: Boolean = false, onCredential: (Credential) -> Unit) {
        val act = activity
        // bioDecryptCipher is null while biometrics are off, and turns them off if the key is gone.
        val cipher = if (!passwordOnly && act != null && Biometric.available(act)) vm.bioDecryptCipher() else null
        if (act != null && cipher != null) {
            Biometric.prompt(act, title, cipher,
                onSuccess = { onCredential(Credential.Bio(it)) },
                onCancel = { ask = Ask(title, onCredential) })
        } else {
            ask = Ask(title, onCredential)
        }
    }

    /** The password dialog of a pending request; draws nothing otherwise. */
    @Composable
    fun Dialog() {
        val a = ask ?: return
        val c = Tv.c
        var pw by remember(a) { mutableStateOf("") }
        var wrong by remember(a) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { ask = null },
            containerColor = c.bg,
            title = { Text(a.title, color = c.text, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    TvField(
                        pw, { pw = it; wrong = false },
                        Modifier.testTag("auth_pw"),
                        placeholder = tr(R.string.app_password),
                        isError = wrong,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    if (wrong) {
                        Spacer(Modifier.height(8.dp))
                        Text(tr(R.string.pw_wrong), color = c.bad, fontSize = 14.sp)
                    }
                }
            },
            confirmButton = {
                // checkPassword counts wrong guesses and refuses during the cooldown.
                TextButton(
                    onClick = {
                        if (vm.checkPassword(pw)) {
                            ask = null
                            a.onCredential(Credential.Password(pw))
                        } else wrong = true
                    },
                    enabled = pw.isNotEmpty(),
                    modifier = Modifier.testTag("auth_ok"),
                ) { Text(tr(R.string.confirm), color = c.link, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { ask = null }) { Text(tr(R.string.cancel), color = c.sub) }
            },
        )
    }
}
