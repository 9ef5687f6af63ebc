/*
 * Shows a bottom sheet of the wallet's accounts, grouped by wallet, where the user can switch
 * accounts, add an account, start a wallet import, or edit an account's name and avatar.
 * AccountSheet reads groups, wallet kinds, names and the last error from WalletViewModel. It draws
 * a header per wallet, an AccountRow per account, and an add row for every wallet that is not a
 * private-key import. Switching and adding call the view model and then onDismiss. The edit icon
 * sets local editing state, which opens EditAccountDialog; the dialog keeps a draft name and
 * avatar until Save passes them to updateAccount.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv
import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.AccountStore
import com.bratevan.wallet.wallet.WalletKind

/**
 * Hosts the sheet and the edit dialog; onDismiss is called after a row is picked, after a
 * successful add and after starting an import.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSheet(vm: WalletViewModel, onDismiss: () -> Unit) {
    val c = Tv.c
    // Skipping the partial state makes the sheet open at full height instead of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Holds the account whose edit dialog is open; null means no dialog is shown.
    var editing by remember { mutableStateOf<Account?>(null) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = c.bg,
        dragHandle = {
            Box(
                Modifier.padding(top = 10.dp, bottom = 6.dp).size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(2.dp)).background(c.weak)
            )
        }
    ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 16.dp)) {
            Text(tr(R.string.accounts_title), color = c.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 8.dp, bottom = 4.dp))

            // Caps the list at 480dp and scrolls past that, so the error line and import button
            // below it stay on screen however many accounts there are.
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                // Each element destructures into a wallet id and the accounts listed under that
                // wallet's header.
                vm.walletGroups().forEach { (walletId, accounts) ->
                    val isPrivateKey = vm.walletKinds[walletId] == WalletKind.PRIVATE_KEY
                    Row(
                        Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 16.dp, bottom = 6.dp)
                            .testTag("wallet_$walletId"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The chip after the name appears only for private-key wallets, matching
                        // the missing add row below.
                        Text(vm.walletName(walletId), color = c.sub, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        if (isPrivateKey) {
                            Spacer(Modifier.width(8.dp))
                            Text(
                                tr(R.string.wallet_kind_private_key),
                                color = c.sub, fontSize = 11.sp,
                                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(c.card)
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                        }
                    }
                    // Each row's onEdit captures its own account, so the dialog opens for the row
                    // that was tapped.
                    accounts.forEach { account ->
                        AccountRow(vm, account, onEdit = { editing = account }, onSelected = onDismiss)
                    }
                    // An imported single key can't derive further accounts.
                    if (!isPrivateKey) {
                        // canAdd both disables the click and greys the plus icon and label, so a
                        // disabled row still shows but does nothing.
                        val canAdd = vm.canAddAccount(walletId)
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 56.dp)
                                .clickable(enabled = canAdd, role = Role.Button) {
                                    vm.addAccount(walletId)
                                    // accountError is read right after addAccount returns; the
                                    // sheet closes only if it is null, otherwise it stays open so
                                    // the StatusLine below can show the error.
                                    if (vm.accountError == null) onDismiss()
                                }
                                .testTag("account_add_$walletId").padding(start = 24.dp, end = 24.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(c.card),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(painterResource(R.drawable.ic_plus), null, Modifier.size(20.dp),
                                    tint = if (canAdd) c.link else c.weak)
                            }
                            Spacer(Modifier.width(12.dp))
                            Text(tr(R.string.account_add), color = if (canAdd) c.link else c.weak,
                                fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }

            // Shown under the scrolling list, not inside it, so it stays visible without
            // scrolling.
            vm.accountError?.let {
                StatusLine(R.drawable.ic_alert, it, c.bad, modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 8.dp))
            }

            Column(Modifier.padding(start = 24.dp, end = 24.dp, top = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Starts the import in the view model before closing the sheet; the button is
                // disabled whenever canImportWallet is false.
                TvButton(tr(R.string.wallet_import_btn), {
                    vm.startImportWallet()
                    onDismiss()
                }, Modifier.fillMaxWidth().testTag("wallet_import"),
                    enabled = vm.canImportWallet,
                    kind = BtnKind.SECONDARY)
                Text(tr(R.string.account_add_note), color = c.sub, fontSize = 12.sp, lineHeight = 18.sp)
            }
        }
    }

    // Composed after the sheet so it draws above it; onDone resets editing to null, which removes
    // the dialog.
    editing?.let { account -> EditAccountDialog(vm, account, onDone = { editing = null }) }
}

/**
 * Tapping anywhere on the row switches to that account and then calls onSelected. The row whose
 * index equals currentAccount gets the card background and a check mark.
 */
@Composable
private fun AccountRow(vm: WalletViewModel, account: Account, onEdit: () -> Unit, onSelected: () -> Unit) {
    val c = Tv.c
    // May be null, so the lookups below use safe calls.
    val addrs = vm.addressesOf(account.index)
    val active = account.index == vm.currentAccount
    Row(
        Modifier.fillMaxWidth().heightIn(min = 68.dp)
            .clickable { vm.switchAccount(account.index); onSelected() }
            .background(if (active) c.card else Color.Transparent)
            .testTag("account_${account.index}")
            .padding(start = 24.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(avatarSeed(addrs), account.avatar, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            MiddleEllipsisText(vm.accountName(account), color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Addresses not starting with "0x" are taken as the first entry and those starting
            // with "0x" as the second, one of each at most. For ["0xab…", "T9…"] the line reads
            // "T9…  ·  0xab…" in shortened form. A null list gives an empty line.
            val tron = addrs?.firstOrNull { !it.address.startsWith("0x") }?.address
            val eth = addrs?.firstOrNull { it.address.startsWith("0x") }?.address
            Text(listOfNotNull(tron, eth).joinToString("  ·  ") { shortAddr(it) },
                color = c.sub, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, style = LtrText)
        }
        if (active) {
            Icon(painterResource(R.drawable.ic_check), null, Modifier.size(20.dp), tint = c.accent)
        }
        // A separate 44dp button keeps the edit tap from also switching accounts through the row's
        // click.
        IconButton(onClick = onEdit, modifier = Modifier.size(44.dp).testTag("account_edit_${account.index}")) {
            Icon(painterResource(R.drawable.ic_edit), tr(R.string.account_edit), Modifier.size(20.dp), tint = c.sub)
        }
    }
}

/**
 * Keeps a draft name and avatar that reach the view model only through Save; Cancel or dismissing
 * outside drops them.
 */
@Composable
private fun EditAccountDialog(vm: WalletViewModel, account: Account, onDone: () -> Unit) {
    val c = Tv.c
    // Keyed on account so the draft resets when a different account is edited; a null name starts
    // as an empty field.
    var name by remember(account) { mutableStateOf(account.name ?: "") }
    val seed = avatarSeed(vm.addressesOf(account.index))
    // A null avatar falls back to the seed's default style, so Save always writes a non-null
    // avatar even if none was picked.
    var avatar by remember(account) { mutableIntStateOf(account.avatar ?: Avatars.defaultStyle(seed)) }

    AlertDialog(
        onDismissRequest = onDone,
        containerColor = c.bg,
        confirmButton = {
            TextButton(onClick = {
                vm.updateAccount(account.copy(name = name, avatar = avatar))
                onDone()
            }, modifier = Modifier.testTag("account_save")) {
                Text(tr(R.string.account_save), fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDone) { Text(tr(R.string.account_cancel)) } },
        title = { Text(tr(R.string.account_edit), color = c.text, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                FieldLabel(tr(R.string.account_name))
                // Input is cut to NAME_MAX characters on every change, so pasted text that is too
                // long is trimmed rather than refused.
                TvField(name, { name = it.take(AccountStore.NAME_MAX) },
                    modifier = Modifier.testTag("account_name_field"),
                    placeholder = tr(R.string.account_default, account.derivationIndex + 1))

                Spacer(Modifier.height(18.dp))
                FieldLabel(tr(R.string.account_avatar))
                // Styles 0 to COUNT-1 are split into rows of three; with a COUNT of 8 the rows
                // would be [0,1,2], [3,4,5] and [6,7], and SpaceEvenly spreads the shorter last
                // row.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    (0 until Avatars.COUNT).chunked(3).forEach { row ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            row.forEach { s ->
                                val selected = avatar == s
                                // The border is always drawn, just transparent when not selected,
                                // so choosing a style does not shift the layout. The 5dp padding
                                // leaves room for the 50dp avatar inside the 60dp circle.
                                Box(
                                    Modifier.size(60.dp).clip(CircleShape)
                                        .border(2.5.dp, if (selected) c.accent else Color.Transparent, CircleShape)
                                        .clickable(role = Role.RadioButton) { avatar = s }
                                        .testTag("avatar_$s").padding(5.dp),
                                    contentAlignment = Alignment.Center
                                ) { Avatar(seed, s, 50.dp) }
                            }
                        }
                    }
                }
            }
        }
    )
}
