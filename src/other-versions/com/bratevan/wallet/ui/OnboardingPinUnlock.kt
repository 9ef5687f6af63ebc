/*
 * Shows a PIN entry screen that unlocks the wallet through the view model, and builds a random
 * 12-word recovery phrase. The typed PIN lives in remembered Compose state that PinPad edits.
 * Reaching PIN_LENGTH digits triggers one call to vm.unlock. Any unlockError from the view model
 * is shown under the dots, and a separate tappable text starts biometric unlock. gen12 turns 16
 * random bytes into words through MnemonicCode.
 */
package com.bratevan.wallet.ui

// Another version's PIN unlock screen and phrase generator. This version
// unlocks with the password UnlockScreen in Onboarding.kt; this file stays out of the build.

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv
import java.security.SecureRandom

@Composable
fun PinUnlockScreen(vm: WalletViewModel) {
    val c = Tv.c
    var pin by remember { mutableStateOf("") }
    // With PIN_LENGTH of 4, the PIN is full at "1234". Because onChange blocks longer input while
    // full, the length never goes past PIN_LENGTH.
    val full = pin.length >= PIN_LENGTH
    // The lambda reads pin when it runs, so it submits the PIN as it is at the moment of the call.
    val tryIt = { vm.unlock(pin) }
    // Submit automatically once the PIN is complete.
    LaunchedEffect(full) { if (full) tryIt() }
    // LaunchedEffect is keyed on full, so it fires only when full turns true. After a rejected
    // PIN, the user must delete a digit and retype it, making full go false and then true again,
    // before another unlock attempt is made.
    TvPage(R.string.unlock_title, R.string.unlock_sub) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = Pad),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This spacer and the weighted one at the bottom share the free height equally, which
            // keeps the content vertically centred.
            Spacer(Modifier.weight(1f))
            Box(
                Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(c.accent.copy(if (c.light) 0.12f else 0.22f)),
                contentAlignment = Alignment.Center
            ) {
                TvIcon(
                    R.drawable.ic_lock, 28.dp, c.accent,
                    Modifier.semantics { contentDescription = "" }
                )
            }
            Spacer(Modifier.height(18.dp))
            Text(
                tr(R.string.pin),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = c.text
            )
            Spacer(Modifier.height(6.dp))
            Text(
                tr(R.string.pin_hint),
                fontSize = 13.sp,
                color = c.sub,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(18.dp))
            PinDots(pin)
            // The spacer sits inside let, so no gap is left when there is no error.
            vm.unlockError?.let {
                Spacer(Modifier.height(14.dp))
                Text(tr(it), fontSize = 13.sp, color = c.bad, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(10.dp))
            Text(
                tr(R.string.biometric),
                Modifier
                    .testTag("use_biometric")
                    .clickable { vm.unlockBiometric((vm.context as FragmentActivity)) }
                    .padding(16.dp),
                color = c.accent,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp
            )
            Spacer(Modifier.height(8.dp))
            // The pad's label reads "unlocking" only while a full PIN is pending; deleting a digit
            // switches it back to the unlock text.
            PinPad(
                value = pin,
                length = PIN_LENGTH,
                // While a full PIN is checked only deletions go through, so a wrong one can be retyped.
                onChange = { if (!full || it.length < pin.length) pin = it },
                emptyLabel = if (full) R.string.unlocking else R.string.unlock,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Each call makes a new SecureRandom, so two calls give unrelated phrases.
 */
private fun gen12(): List<String> {
    // 16 random bytes give 128 bits of entropy. With the 4-bit checksum that makes 132 bits, which
    // split into twelve 11-bit word indexes, so the result has 12 words.
    val entropy = ByteArray(16).also { SecureRandom().nextBytes(it) }
    // The mnemonic string is split on single spaces to get the word list.
    return MnemonicCode.toMnemonic(entropy).split(" ")
}
