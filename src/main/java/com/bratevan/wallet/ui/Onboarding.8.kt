package com.bratevan.wallet.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv
import com.bratevan.wallet.wallet.ChineseMnemonic
import com.bratevan.wallet.wallet.PrivateKeyInput

// Wallet import page: the mnemonic or private key field, the kind switch, the error and warning
// lines, and the QR scanner.
@Composable
fun ImportScreen(vm: WalletViewModel, home: Screen.Home? = null, gate: AuthGate? = null) {
    val c = Tv.c
    val invalidScan = tr(R.string.import_scan_invalid)
    var scanning by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Private-key mode only from inside the app (onboarding is always the mnemonic path).
    var keyMode by remember { mutableStateOf(false) }
    // During onboarding (no home) back returns to the welcome page; inside the app it cancels the
    // import and returns to the given home.
    val back: () -> Unit = { if (home == null) vm.backToWelcome() else vm.cancelImportWallet(home) }
    val authReason = tr(R.string.wallet_import_auth)
    val mnemonicLabel = tr(R.string.import_kind_mnemonic)
    val keyLabel = tr(R.string.import_kind_private_key)

    // Live word count, shown in mnemonic mode. Chinese input is normalized before splitting;
    // other input splits on whitespace.
    val wordCount = if (ChineseMnemonic.looksChinese(text)) {
        // Normalized Chinese input is split on single spaces, so empty pieces are dropped from the
        // count.
        ChineseMnemonic.normalize(text).split(" ").count { it.isNotEmpty() }
    } else {
        // Trimming first keeps leading or trailing spaces from adding empty pieces. Empty text
        // still splits into one empty piece, which the filter drops, so the count is 0.
        text.trim().split(Regex("\\s+")).count { it.isNotEmpty() }
    }
    // Offer a switch to key mode when mnemonic input looks like a private key.
    val looksLikeKey = home != null && !keyMode && PrivateKeyInput.looksLike(text)
    // System back takes the same path as the top bar arrow.
    BackHandler(onBack = back)
    TvPage(
        header = {
            TopBar(
                onBack = back,
                trailing = { TopBarSearch({ scanning = true }, c) },
            )
        },
        {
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
        },
    ) {
        H1(tr(if (home == null) R.string.welcome_import else R.string.wallet_import_title))
        Lead(
            tr(
                when {
                    home == null -> R.string.import_lead
                    keyMode -> R.string.wallet_import_key_lead
                    else -> R.string.wallet_import_lead
                }
            )
        )
        // Warn before an onboarding import replaces the existing wallet.
        if (home == null && vm.canReplaceWallet) {
            StatusLine(R.drawable.ic_alert, tr(R.string.wallet_replace_warning), c.warn)
        }
        if (home != null) {
            Spacer(Modifier.height(16.dp))
            Segmented(
                options = listOf(false, true),
                selected = keyMode,
                label = { mode -> if (mode) keyLabel else mnemonicLabel },
                onSelect = { mode ->
                    if (mode != keyMode) {
                        // Changing kind clears the text and error so input typed for one kind is
                        // never submitted as the other. Picking the kind already selected keeps
                        // both.
                        keyMode = mode
                        text = ""
                        error = null
                    }
                },
                testTagPrefix = "import_kind_",
            )
        }
        Spacer(Modifier.height(20.dp))
        // Any edit clears the error so an old message never sits under new input.
        TvField(
            value = text,
            onChange = { text = it; error = null },
            modifier = Modifier.testTag("import_field"),
            minLines = if (keyMode) 3 else 5,
            isError = error != null,
            singleLine = false,
            // No autocorrect or suggestions for secret input.
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Password,
            ),
        )
        Spacer(Modifier.height(8.dp))
        if (!keyMode) {
            Text(tr(R.string.import_count, wordCount), color = c.sub, fontSize = 13.sp)
        }
        if (looksLikeKey) {
            Spacer(Modifier.height(8.dp))
            // Unlike the segmented switch, this keeps the text, since it already holds the key.
            Text(
                tr(R.string.import_looks_like_key),
                modifier = Modifier.clickable(onClick = {
                    keyMode = true
                    error = null
                }).testTag("import_switch_key"),
                color = c.link, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // A local error from submit or scan wins; the view model's import error is only shown
        // inside the app.
        val errText = error ?: if (home == null) null else vm.importWalletError
        if (errText != null) {
            Spacer(Modifier.height(8.dp))
            StatusLine(R.drawable.ic_alert, errText, c.bad)
        }
        Spacer(Modifier.height(16.dp))
        if (keyMode) {
            StatusLine(R.drawable.ic_alert, tr(R.string.wallet_import_key_note), c.sub)
            Spacer(Modifier.height(10.dp))
        }
        StatusLine(R.drawable.ic_lock, tr(R.string.import_local_note), c.sub)
    }
    if (scanning) {
        // A rejected scan sets the error but leaves the scanner open for another try. During
        // onboarding a scanned key matches no earlier branch and is rejected, as is an empty
        // payload.
        QrScanner(
            onResult = { raw ->
                val payload = raw.trim()
                val isKey = PrivateKeyInput.looksLike(payload)
                when {
                    // In private-key mode only a key is accepted.
                    keyMode -> if (isKey) {
                        text = payload
                        error = null
                        scanning = false
                    } else {
                        error = invalidScan
                    }
                    // Inside the app a scanned key switches to key mode.
                    home != null && isKey -> {
                        text = payload
                        error = null
                        keyMode = true
                        scanning = false
                    }
                    payload.isNotEmpty() && !isKey -> {
                        text = payload
                        error = null
                        scanning = false
                    }
                    else -> error = invalidScan
                }
            },
            onClose = { scanning = false },
            hintRes = R.string.import_scan_hint,
        )
    }
}
