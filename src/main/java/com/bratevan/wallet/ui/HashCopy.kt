/*
 * Provides a copy button for a transaction hash. Its icon, description and tint all follow one
 * copied flag. A tap writes the hash and raises the flag, and a keyed effect later lowers it, so
 * the button reverts without further input.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv
import kotlinx.coroutines.delay

/**
 * A small "copy to clipboard" icon button for a transaction hash. Taps set the
 * clipboard to the hash and flip the icon to a check mark for two seconds.
 */
@Composable
fun HashCopyButton(
    hash: String,
    modifier: Modifier = Modifier,
) {
    val clipboard = LocalClipboardManager.current
    // Keyed on hash, so a new hash starts with the flag false and a check mark from an earlier
    // hash never carries over.
    var copied by remember(hash) { mutableStateOf(false) }

    // A tap while already copied sets true again, which is no state change, so the effect keeps
    // its running timer instead of restarting.
    LaunchedEffect(copied, hash) {
        if (copied) {
            delay(2000)
            copied = false
        }
    }

    // A blank hash disables the button, so a blank value is never put on the clipboard.
    IconButton(
        onClick = {
            clipboard.setText(AnnotatedString(hash))
            copied = true
        },
        modifier = modifier.size(48.dp).testTag("copy_tx_hash"),
        enabled = hash.isNotBlank(),
    ) {
        Icon(
            painter = painterResource(if (copied) R.drawable.ic_check else R.drawable.ic_copy),
            contentDescription = tr(if (copied) R.string.copied else R.string.copy_tx_hash),
            modifier = Modifier.size(20.dp),
            tint = if (copied) Tv.c.ok else Tv.c.link,
        )
    }
}
