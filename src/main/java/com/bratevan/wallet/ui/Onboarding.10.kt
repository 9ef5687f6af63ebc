package com.bratevan.wallet.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv
import com.bratevan.wallet.wallet.Credential

@Composable
fun UnlockScreen(model: WalletViewModel) {
    val c = Tv.c
    val ctx = LocalContext.current
    val activity = ctx as? FragmentActivity
    // Checked once per composition lifetime; a change in device enrolment is not seen until the
    // screen is recreated.
    val bioOk = remember { Biometric.available(ctx) }
    // No bio unlock while an upgrade is pending.
    val bioAvailable = model.biometricEnabled && activity != null && bioOk && !model.needsUpgrade

    // Held with remember, so the typed password is kept across recompositions but cleared when the
    // activity is recreated.
    var pw by remember { mutableStateOf("") }

    // Resolved during composition, so tryBio, which runs from an effect and from a click, only
    // reads a plain string.
    val bioTitle = tr(R.string.unlock_bio_title)
    fun tryBio() {
        // Without a cipher from the model there is nothing to unlock with, so no prompt is shown.
        val cipher = model.bioDecryptCipher() ?: return
        // The biometric prompt needs a FragmentActivity; in any other host context this returns
        // without prompting.
        val act = activity ?: return
        Biometric.prompt(
            activity = act,
            title = bioTitle,
            cipher = cipher,
            onSuccess = { model.unlockWith(Credential.Bio(it)) },
            onFail = {},
        )
    }
    // Auto-prompt once when the screen is first shown.
    LaunchedEffect(Unit) { if (bioAvailable) tryBio() }

    // The password goes to the model exactly as typed, with no trimming.
    fun tryPassword() {
        model.unlockWith(Credential.Pw(pw))
    }

    Column(
        Modifier.fillMaxSize().background(c.bg).safeDrawingPadding().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(110.dp))
        // Logo mark on a rounded black tile, outlined in dark mode.
        Image(
            painter = painterResource(R.drawable.logo_mark),
            contentDescription = "BRATEVAN",
            modifier = Modifier
                .size(76.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.Black)
                .border(1.dp,
                    if (c.isDark()) Color(0xFF262C34) else Color.Transparent,
                    RoundedCornerShape(20.dp))
                .padding(18.dp),
            colorFilter = ColorFilter.tint(Color.White),
        )
        Spacer(Modifier.height(22.dp))
        Text(tr(R.string.unlock_title), color = c.text, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        Text(
            tr(if (model.needsUpgrade) R.string.unlock_upgrade_lead else R.string.unlock_lead),
            color = c.sub, fontSize = 15.sp, textAlign = TextAlign.Center,
        )
        model.bioMessage?.let {
            Spacer(Modifier.height(10.dp))
            StatusLine(R.drawable.ic_alert, it, c.warn)
        }
        Spacer(Modifier.height(36.dp))

        // Shown as an error while the model holds an unlock error; typing here does not clear it.
        TvField(
            value = pw, onValue = { pw = it },
            modifier = Modifier
                .widthIn(max = 480.dp)
                .testTag("unlock_pw"),
            placeholder = tr(R.string.app_password),
            isError = model.unlockError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation(),
        )
        model.unlockError?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = c.bad, fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().testTag("unlock_error"))
        }
        Spacer(Modifier.height(16.dp))
        // Disabled while the field is empty, so an empty password is never submitted from this
        // button.
        TvButton(tr(R.string.unlock_btn), ::tryPassword, Modifier.fillMaxWidth().testTag("unlock_btn"), enabled = pw.isNotEmpty())

        if (bioAvailable) {
            Spacer(Modifier.height(8.dp))
            TvButton(tr(R.string.unlock_bio_btn), ::tryBio, kind = BtnKind.TEXT, icon = R.drawable.ic_fingerprint)
        }
        // Takes the remaining height so the recovery button sits at the bottom.
        Spacer(Modifier.weight(1f))
        // Recovery goes through import rather than resetting the password here.
        TvButton(tr(R.string.unlock_forgot), onClick = model::startImport,
            modifier = Modifier.padding(bottom = 12.dp), kind = BtnKind.TEXT)
    }
}
