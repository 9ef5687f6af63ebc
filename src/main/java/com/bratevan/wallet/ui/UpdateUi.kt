/*
 * Shows an app-update prompt in two composables that share state only through the WalletViewModel.
 * UpdateBanner appears once vm.update holds an update and sets vm.updateDialog to open
 * UpdateDialog. UpdateDialog then reads vm.update and vm.updatePhase on each recomposition. Its
 * body and confirm button follow the phase: check status, download progress, verified and ready,
 * or failed. Its buttons call back into the view model to download, retry or install, or start
 * system activities for installation or for the install permission.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv
import com.bratevan.wallet.update.UpdateException

import java.util.Locale

/** Update surface: a tappable banner shown when an update is available,
 *  and the changelog/confirm/progress dialog the banner opens. */
@Composable
fun UpdateBanner(vm: WalletViewModel) {
    // Returning early renders nothing while no update is known, so the banner has no empty state.
    // The captured info supplies the version name in the label.
    val info = vm.update ?: return
    val c = Tv.c
    // The forced flag drives the icon, background, tint and label together, so a forced update
    // always gets warn colors and the alert icon as one consistent set.
    val forced = vm.updateForced
    val tint = if (forced) c.warn else c.accentText
    // clickable comes after clip and background but before the inner padding, so the tap area and
    // ripple cover the whole rounded pill, padding included.
    Row(
        modifier = Modifier
            .padding(start = 20.dp, end = 20.dp, top = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (forced) c.warnSoft else c.accentSoft)
            .clickable(role = Role.Button) { vm.updateDialog = true }
            .testTag("update_banner")
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painterResource(if (forced) R.drawable.ic_alert else R.drawable.ic_arrow_down),
            null, Modifier.size(16.dp), tint = tint
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the label take all remaining width, which keeps the action text pinned
        // to the right edge.
        Text(
            tr(if (forced) R.string.update_banner_forced else R.string.update_banner, info.versionName),
            color = tint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(8.dp))
        Text(tr(R.string.update_action), color = tint, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Renders only while vm.updateDialog is true. The done/later buttons and outside dismissal clear
 * the flag. A null vm.update gives a status-only dialog; otherwise the full changelog, confirm and
 * progress dialog is shown.
 */
@Composable
fun UpdateDialog(vm: WalletViewModel) {
    if (!vm.updateDialog) return
    val info = vm.update
    val c = Tv.c
    val ctx = LocalContext.current
    val phase = vm.updatePhase

    // Any phase other than Checking or CheckFailed, including an idle one, falls through to the
    // up-to-date message, formatted with vm.versionName.
    if (info == null) {
        // No update info: only show the status of the check.
        AlertDialog(
            onDismissRequest = { vm.updateDialog = false },
            confirmButton = {
                TextButton(onClick = { vm.updateDialog = false }) {
                    Text(tr(R.string.done), color = c.link, fontWeight = FontWeight.Bold)
                }
            },
            title = { Text(tr(R.string.update_check), color = c.text, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    tr(
                        if (phase == WalletViewModel.UpdatePhase.Checking) R.string.update_checking
                        else if (phase == WalletViewModel.UpdatePhase.CheckFailed) R.string.update_check_failed
                        else R.string.update_latest,
                        vm.versionName
                    ),
                    color = c.sub, fontSize = 15.sp, lineHeight = 22.sp
                )
            },
            containerColor = c.bg
        )
        // Returning here keeps the full dialog below from ever running with a null info.
        return
    }

    // Read once per composition, so the Ready status line, the button label and the button action
    // all agree on the permission state.
    val canInstall = vm.canInstallUpdate()
    AlertDialog(
        onDismissRequest = { vm.updateDialog = false },
        title = {
            Text(tr(R.string.update_title, info.versionName), color = c.text, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())
            ) {
                if (vm.updateForced) {
                    StatusLine(R.drawable.ic_alert, tr(R.string.update_forced_note), c.warn)
                    Spacer(Modifier.height(10.dp))
                }
                // A blank changelog is skipped entirely, so it leaves no stray spacer.
                vm.updateNotes(info).takeIf { it.isNotBlank() }?.let {
                    Text(it, color = c.text, fontSize = 14.sp, lineHeight = 22.sp)
                    Spacer(Modifier.height(10.dp))
                }
                // Treats info.size as bytes and shows it in MiB with one decimal; for example,
                // 5,767,168 bytes gives 5.5. Locale.ROOT keeps the decimal separator a dot
                // whatever the device locale.
                Text(
                    tr(
                        R.string.update_size,
                        "%.1f".format(
                            Locale.ROOT,
                            info.size / (1024.0 * 1024.0)
                        ),
                        vm.versionName
                    ),
                    color = c.sub, fontSize = 13.sp
                )
                Spacer(Modifier.height(6.dp))
                Text(tr(R.string.update_data_kept), color = c.sub, fontSize = 13.sp, lineHeight = 20.sp)
                Spacer(Modifier.height(12.dp))
                // Only Downloading, Ready and Failed add a status block; any other phase shows
                // nothing below the size lines.
                when (phase) {
                    is WalletViewModel.UpdatePhase.Downloading -> {
                        // The total > 0 guard avoids dividing by zero when the size is still
                        // unknown, and shows 0 instead. For example, 3,145,728 of 12,582,912 gives
                        // 0.25, displayed as 25.
                        val f = if (phase.total > 0) phase.done.toFloat() / phase.total else 0f
                        LinearProgressIndicator(
                            progress = { f },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .testTag("update_progress"),
                            color = c.accent, trackColor = c.weak
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            tr(R.string.update_downloading, (f * 100).toInt()),
                            color = c.sub, fontSize = 13.sp
                        )
                    }
                    WalletViewModel.UpdatePhase.Ready -> {
                        StatusLine(R.drawable.ic_check, tr(R.string.update_verified), c.ok)
                        if (!canInstall) {
                            Spacer(Modifier.height(8.dp))
                            StatusLine(R.drawable.ic_alert, tr(R.string.update_need_permission), c.warn)
                        }
                    }
                    is WalletViewModel.UpdatePhase.Failed -> {
                        // A signer mismatch and a wrong package share one message, and NOT_NEWER
                        // reuses the up-to-date text. Every reason not listed falls back to the
                        // network error.
                        val msg = when (phase.reason) {
                            UpdateException.Reason.HASH_MISMATCH -> R.string.update_err_hash
                            UpdateException.Reason.SIGNER_MISMATCH,
                            UpdateException.Reason.WRONG_PACKAGE -> R.string.update_err_signer
                            UpdateException.Reason.STORAGE -> R.string.update_err_storage
                            UpdateException.Reason.NOT_NEWER -> R.string.update_latest
                            else -> R.string.update_err_network
                        }
                        StatusLine(R.drawable.ic_alert, tr(msg, vm.versionName), c.bad)
                    }
                    else -> {}
                }
            }
        },
        confirmButton = {
            when (phase) {
                // When Ready and the install permission is missing, the button opens the
                // permission screen. When the permission is granted, it starts the install intent,
                // or starts a new download if vm.installIntent() returns null. runCatching ignores
                // a failure to launch the activity, leaving the dialog open.
                WalletViewModel.UpdatePhase.Ready -> TextButton(
                    modifier = Modifier.testTag("update_install"),
                    onClick = {
                        if (!canInstall) {
                            runCatching { ctx.startActivity(vm.installPermissionIntent()) }
                        } else {
                            vm.installIntent()?.let { intent ->
                                runCatching { ctx.startActivity(intent) }
                            } ?: vm.downloadUpdate()
                        }
                    }
                ) {
                    Text(
                        tr(if (canInstall) R.string.update_install else R.string.update_open_settings),
                        color = c.link, fontWeight = FontWeight.Bold
                    )
                }
                is WalletViewModel.UpdatePhase.Downloading -> {}
                else -> TextButton(
                    modifier = Modifier.testTag("update_download"),
                    onClick = { vm.downloadUpdate() }
                ) {
                    // Every phase except Ready and Downloading shows this download button, labeled
                    // retry after a failure. During Downloading no confirm button is shown at all.
                    Text(
                        tr(if (phase is WalletViewModel.UpdatePhase.Failed) R.string.retry else R.string.update_download),
                        color = c.link, fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        dismissButton = {
            if (!vm.updateForced || phase !is WalletViewModel.UpdatePhase.Downloading) {
                // The later button is hidden only while a forced update is downloading. In every
                // other case it closes the dialog without changing the phase.
                TextButton(onClick = { vm.updateDialog = false }) {
                    Text(tr(R.string.update_later), color = c.sub)
                }
            }
        },
        containerColor = c.bg
    )
}
