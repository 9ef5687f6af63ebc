/*
 * Draws the wallet's whole UI from one view model: the theme follows the model's theme mode, and a
 * `when` over `model.screen` picks the composable that fills a full-size box. One `AuthGate` is
 * remembered per view model and tied to the hosting FragmentActivity when there is one. It is
 * handed to the screens that need authentication, and its dialog and the biometric enrolment
 * prompt are drawn after the screen so they overlay it. Enrolment runs as an effect keyed on the
 * model's pending request and reports back through finish or cancel.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.BratevanTheme
import com.bratevan.wallet.ui.theme.Tv

/** Top-level screen router. */
@Composable
fun BratevanRoot(model: WalletViewModel = viewModel()) {
    BratevanTheme(model.themeMode) {
        // The gate is remembered before the Box, so recomposing for a new screen keeps the same
        // instance.
        val gate = rememberAuth(model)
        Box(
            Modifier.fillMaxSize().background(Tv.c.bg),
            contentAlignment = Alignment.TopStart,
        ) {
            // Binding `s` lets screens that carry data get their own payload.
            when (val s = model.screen) {
                Screen.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = Tv.c.accent)
                }
                Screen.Welcome -> WelcomeScreen(model)
                Screen.CreateIntro -> CreateIntroScreen(model)
                is Screen.ShowMnemonic -> BackupScreen(model, s)
                is Screen.VerifyMnemonic -> VerifyScreen(model, s)
                is Screen.SetPassword -> PasswordScreen(model, s)
                is Screen.Created -> CreatedScreen(model, s)
                // `Import` and `ImportWallet` both open `ImportScreen`, but only `ImportWallet`
                // passes a home and the gate.
                Screen.Import -> ImportScreen(model)
                is Screen.ImportWallet -> ImportScreen(model, s.home, gate)
                Screen.Unlock -> UnlockScreen(model)
                is Screen.Home -> HomeShell(model, s, gate)
                is Screen.Receive -> ReceiveScreen(model, s)
                is Screen.Send -> SendScreen(model, s)
                is Screen.Confirm -> ConfirmScreen(model, s, gate)
                is Screen.TxResult -> ResultScreen(model, s)
                is Screen.Transaction -> TransactionScreen(model, s)
                is Screen.ViewMnemonic -> ViewMnemonicScreen(model, s)
                is Screen.FeeHelp -> FeeHelpScreen(model, s)
                is Screen.Legal -> LegalScreen(model, s)
                is Screen.Error -> Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) {
                    Text(s.message, color = Tv.c.bad)
                }
            }
            // Later children of a Box draw on top, so this order keeps the dialog and prompt above
            // any screen.
            gate.Dialog()
            // App-wide biometric enrolment prompt, shown over whatever screen.
            BioEnrollPrompt(model)
        }
    }
}

@Composable
private fun BioEnrollPrompt(model: WalletViewModel) {
    val context = LocalContext.current
    val pending = model.bioEnrollPending
    val title = tr(R.string.bio_enroll_title)
    // The effect restarts each time `pending` changes, and a null value means there is nothing to
    // enrol.
    LaunchedEffect(pending) {
        if (pending == null) return@LaunchedEffect
        val activity = context as? FragmentActivity
        val cipher = model.bioEncryptCipher()
        // Without an activity or a cipher the prompt cannot run, so the model is told to cancel
        // rather than being left waiting.
        if (activity == null || cipher == null) {
            model.cancelBioEnroll()
            return@LaunchedEffect
        }
        Biometric.prompt(
            activity,
            title,
            cipher,
            onSuccess = { model.finishBioEnroll(it) },
            onCancel = { model.cancelBioEnroll() },
        )
    }
}

@Composable
fun rememberAuth(vm: WalletViewModel): AuthGate {
    val context = LocalContext.current
    // The context is cast once, when first remembered, and a non-FragmentActivity host yields a
    // null activity.
    return remember(vm) { AuthGate(vm, context as? FragmentActivity) }
}
