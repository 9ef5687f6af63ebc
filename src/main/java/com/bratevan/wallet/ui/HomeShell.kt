/*
 * Draws the signed-in home screen: a bottom bar switches among three tabs by writing an index into
 * the view model, and each tab reads balances, history or settings from that model and passes user
 * actions back to it through calls such as openSend, loadAllHistory or chooseLanguage. The wallet
 * tab shows one USDT row and one native-coin row for each address of the Screen.Home, both on the
 * page and in a send picker dialog. AssetRow adds a fee top-up link when a chain holds USDT but
 * none of its coin. The history tab loads records once per screen when none are held, filters them
 * by chain id, and shows a spinner or empty text when nothing matches. Dialogs and sheets open on
 * local remembered flags, and each one closes by clearing its own flag.
 */
package com.bratevan.wallet.ui

import android.app.Activity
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.bratevan.wallet.chain.PriceCodec
import com.bratevan.wallet.chain.RecordStatus
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.ui.theme.ThemeMode
import com.bratevan.wallet.ui.theme.Tv
import com.bratevan.wallet.wallet.ChainAddress
import java.text.DateFormat
import java.util.Date

/**
 * The signed-in home: the Wallet, History and Me tabs ([WalletViewModel.homeTab]) over a bottom
 * bar, with the account sheet, the payment scanner and the update dialog drawn on top.
 */
@Composable
fun HomeShell(model: WalletViewModel, s: Screen.Home, gate: AuthGate) {
    val c = Tv.c
    // Keyed on s, so a new Screen.Home value closes the scanner. The account sheet flag below has
    // no key and survives such a change.
    var scanning by remember(s) { mutableStateOf(false) }
    var accountsOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(c.bg).safeDrawingPadding()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Tab 1 is History and tab 2 is Me. Index 0, or any other value, falls to the Wallet
            // tab, which matches the item indices of the bar below.
            when (model.homeTab) {
                1 -> HistoryTab(model, s)
                2 -> MeTab(model, s, gate)
                else -> WalletTab(model, s, onScan = { scanning = true }, onAccounts = { accountsOpen = true })
            }
        }
        NavigationBar(containerColor = c.bg, tonalElevation = 0.dp) {
            // List order fixes each tab's index: forEachIndexed writes position 0, 1 or 2 into
            // homeTab on click. Reordering this list changes which body the when above shows.
            listOf(
                Triple(R.string.nav_wallet, R.drawable.ic_wallet, "tab_wallet"),
                Triple(R.string.nav_history, R.drawable.ic_list, "tab_history"),
                Triple(R.string.nav_me, R.drawable.ic_user, "tab_me"),
            ).forEachIndexed { i, (label, icon, tag) ->
                NavigationBarItem(
                    selected = model.homeTab == i,
                    onClick = { model.homeTab = i },
                    icon = { Icon(painterResource(icon), null, Modifier.size(22.dp)) },
                    label = { Text(tr(label), fontSize = 12.sp, fontWeight = FontWeight.SemiBold) },
                    modifier = Modifier.testTag(tag),
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = c.accent, selectedTextColor = c.accent, indicatorColor = c.accentSoft,
                        unselectedIconColor = c.sub, unselectedTextColor = c.sub,
                    ),
                )
            }
        }
    }
    // These are composed after the column, so they sit above the tabs. Each one closes by clearing
    // its own flag through its callback.
    if (accountsOpen) AccountSheet(model) { accountsOpen = false }
    if (scanning) HomeScan(model, s) { scanning = false }
    // This is composed on every pass; UpdateDialog and the model decide whether anything shows.
    UpdateDialog(model)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WalletTab(model: WalletViewModel, s: Screen.Home, onScan: () -> Unit, onAccounts: () -> Unit) {
    val c = Tv.c
    // Balances are polled only while this tab is on screen.
    DisposableEffect(model) {
        // Keyed on model. Entering composition marks the wallet visible, and the
        // DisposableEffectResult returned on the next line runs when the tab leaves composition or
        // the model changes.
        model.setWalletVisible(true)
        WalletVisibilityDisposable(model)
    }
    // Not keyed, so the send picker stays open across a new Screen.Home, and its rows then read
    // the new s.
    val picking = remember { mutableStateOf(false) }
    // The refresh spinner follows model.pulling, and a pull asks the model to refresh the
    // addresses of this screen.
    PullToRefreshBox(model.pulling, { model.pullRefresh(s.addresses) }, Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(
                Modifier.fillMaxWidth().height(56.dp).padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The account chip shows the model's current account, and its avatar seed comes
                // from that account's addresses.
                val account = model.current
                Row(
                    Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable(onClick = onAccounts)
                        .testTag("account_picker").padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(avatarSeed(model.addressesOf(account.index)), account.avatar, 32.dp)
                    Spacer(Modifier.width(10.dp))
                    MiddleEllipsisText(model.accountLabel(account), Modifier.weight(1f, fill = false),
                        color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Icon(painterResource(R.drawable.ic_chevron_down), null, Modifier.size(18.dp), tint = c.sub)
                }
                IconButton(onClick = onScan, modifier = Modifier.testTag("home_scan")) { WalletTabScanIcon(c) }
                // The header button asks for a manual refresh of this screen's addresses. The pull
                // gesture goes through pullRefresh instead.
                IconButton(onClick = { model.refreshBalances(s.addresses, manual = true) },
                    modifier = Modifier.testTag("home_refresh")) { WalletTabRefreshIcon(c)() }
            }
            UpdateBanner(model)
            Column(Modifier.padding(start = 24.dp, end = 24.dp, top = 20.dp, bottom = 20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr(R.string.total_caption), color = c.sub, fontSize = 14.sp)
                    IconButton(onClick = model::toggleHideBalance, modifier = Modifier.size(36.dp).testTag("hide_balance")) {
                        WalletTabBalanceIcon(model, c)
                    }
                    if (model.updating) Text(tr(R.string.updating), color = c.sub, fontSize = 12.sp)
                }
                val total = model.totalValue(s.addresses)
                Row(verticalAlignment = Alignment.Bottom) {
                    // hideBalance takes priority, so a hidden wallet shows **** even before any
                    // total is known. Otherwise a null total shows as a dash.
                    Text(
                        if (model.hideBalance) "****" else total?.let { PriceCodec.formatUsdt(it.value) } ?: "—",
                        modifier = Modifier.testTag("total"), color = c.text, fontSize = 36.sp,
                        fontWeight = FontWeight.ExtraBold, style = LtrText,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("USDT", Modifier.padding(bottom = 6.dp), color = c.sub, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
            Row(Modifier.padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TvButton(tr(R.string.send), { picking.value = true }, Modifier.weight(1f).testTag("home_send"))
                TvButton(tr(R.string.receive), { model.openReceive(s) }, Modifier.weight(1f).testTag("home_receive"),
                    kind = BtnKind.SECONDARY)
            }
            Column(Modifier.padding(horizontal = 24.dp)) {
                SectionLabel(tr(R.string.assets))
                // Each address gives a USDT row and then a native-coin row, in the order of
                // s.addresses. A tap opens Send for that address and asset.
                s.addresses.forEach { a ->
                    // A chain whose last refresh failed names its error; its last good balances stay below.
                    (model.balances[a.chain.id] as? BalanceState.Failed)?.let {
                        StatusLine(R.drawable.ic_alert, "${a.chain.networkName}: ${it.message}", c.bad, Modifier.padding(top = 8.dp))
                    }
                    for (kind in listOf(TxKind.USDT, TxKind.NATIVE)) AssetRow(model, s, a, kind) { model.openSend(s, a, kind) }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
    // The Send button opens this picker rather than going straight to Send. A row clears the flag
    // first and then opens Send with its address and asset. Dismissing closes the picker and sends
    // nothing, and there is no confirm button.
    if (picking.value) AlertDialog(
        onDismissRequest = { picking.value = false },
        containerColor = c.bg,
        title = { Text(tr(R.string.pick_asset), color = c.text, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                s.addresses.forEach { a ->
                    for (kind in listOf(TxKind.USDT, TxKind.NATIVE)) AssetRow(model, s, a, kind) {
                        picking.value = false
                        model.openSend(s, a, kind)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { WalletTabPickButton(picking, c) },
    )
}

/** One balance line: USDT or the chain's own coin, with its USDT value for the coin. */
@Composable
private fun AssetRow(model: WalletViewModel, s: Screen.Home, a: ChainAddress, kind: TxKind, onClick: () -> Unit) {
    val c = Tv.c
    val chain = a.chain
    val usdt = kind == TxKind.USDT
    // loadedBalances can be null before the first load. In that case raw is null, the amount shows
    // a dash, and no coin value or top-up link is drawn.
    val b = model.loadedBalances(chain.id)
    val raw = if (usdt) b?.usdt else b?.native
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(onClick = onClick)
            .testTag("asset_${chain.id}_${kind.name.lowercase()}").padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The USDT row uses the USDT glyph with the chain icon as its second argument. The
        // native-coin row uses the chain icon alone.
        TokenIcon(if (usdt) R.drawable.token_usdt else tokenIconFor(chain.id), if (usdt) tokenIconFor(chain.id) else null)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(if (usdt) "USDT" else chain.nativeSymbol, color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(if (usdt) "${chain.networkName} · ${chain.tokenStandard}" else tr(R.string.asset_fee_coin),
                color = c.sub, fontSize = 13.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            // A hidden balance shows **** first, and a missing balance shows a dash. Otherwise
            // USDT goes through fmt with usdtDecimals and the coin through PriceCodec.formatCoin
            // with nativeDecimals.
            val amount = when {
                model.hideBalance -> "****"
                raw == null -> "—"
                usdt -> fmt(raw, chain.usdtDecimals)
                else -> PriceCodec.formatCoin(raw, chain.nativeDecimals)
            }
            Text(amount, color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, style = LtrText)
            // Only the native row gets a USDT value and the top-up link, and only when its balance
            // is known and not hidden.
            if (!usdt && raw != null && !model.hideBalance) {
                model.usdtValue(chain, kind, raw)?.let {
                    Text("≈ ${PriceCodec.formatUsdt(it)} USDT", color = c.sub, fontSize = 12.sp, style = LtrText)
                }
                // No coin for fees while USDT is held: offer the fee help.
                if (raw.signum() == 0 && (b?.usdt?.signum() ?: 0) > 0) {
                    // The link shows when the coin balance is exactly zero and USDT is above zero.
                    // A missing USDT balance counts as zero, so no link appears.
                    LinkText(tr(R.string.top_up), { model.openFeeHelp(s, chain.id, null, s) }, Modifier.testTag("top_up_${chain.id}"))
                }
            }
        }
    }
}

@Composable
private fun HistoryTab(model: WalletViewModel, s: Screen.Home) {
    val c = Tv.c
    // Keyed on s. It loads only when no history is held and no load is running, so a new screen
    // that already has history does not reload; the header button reloads on demand.
    LaunchedEffect(s) { if (model.history == null && !model.historyBusy) model.loadAllHistory(s.addresses) }
    val all = tr(R.string.filter_all)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().height(56.dp).padding(start = 24.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr(R.string.history_title), Modifier.weight(1f), color = c.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            // Disabled while a load runs, so a tap cannot start a second load on top of the first.
            IconButton(onClick = { model.loadAllHistory(s.addresses) }, enabled = !model.historyBusy,
                modifier = Modifier.testTag("history_refresh")) { WalletTabRefreshIcon(c)() }
        }
        Box(Modifier.padding(horizontal = 24.dp)) {
            // The options are "*" for all, then each chain id in address order. The label lookup
            // maps "*" to the translated All, and maps any id to the tokenStandard of its chain,
            // found in the same address list.
            Segmented(
                listOf("*") + s.addresses.map { it.chain.id },
                model.historyFilter,
                { id -> if (id == "*") all else s.addresses.first { it.chain.id == id }.chain.tokenStandard },
                { model.historyFilter = it },
                testTagPrefix = "history_",
            )
        }
        // Each error text gets its own line above the list, and these lines also show when some
        // records did load.
        model.historyErrors.forEach {
            StatusLine(R.drawable.ic_alert, it, c.bad, Modifier.padding(start = 24.dp, end = 24.dp, top = 8.dp))
        }
        // A null history counts as empty. Filter "*" keeps every record; any other value keeps
        // only records whose chain id equals it.
        val list = model.history.orEmpty().filter { model.historyFilter == "*" || it.chain.id == model.historyFilter }
        when {
            // The spinner shows only while nothing matches, so during a reload that already has
            // records the old list stays on screen. With nothing matching and no load running, the
            // empty text shows, including when the filter hides every record.
            list.isEmpty() && model.historyBusy -> Box(Modifier.fillMaxWidth().padding(32.dp), Alignment.Center) {
                CircularProgressIndicator(color = c.accent)
            }
            list.isEmpty() -> Text(tr(R.string.history_empty), Modifier.fillMaxWidth().padding(32.dp).testTag("history_empty"),
                color = c.sub, fontSize = 15.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            else -> LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp)) {
                items(list) { HistoryRow(model, s, it) }
            }
        }
    }
}

@Composable
private fun HistoryRow(model: WalletViewModel, s: Screen.Home, entry: ChainRecord) {
    val c = Tv.c
    val r = entry.record
    val chain = entry.chain
    // The record kind picks both the symbol and the decimals: USDT uses usdtDecimals, and any
    // other kind uses the chain's native decimals.
    val usdt = r.kind == TxKind.USDT
    Row(
        Modifier.fillMaxWidth().clickable { model.openTransaction(s, entry) }.testTag("history_row")
            .padding(horizontal = 24.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TokenIcon(if (usdt) R.drawable.token_usdt else tokenIconFor(chain.id), if (usdt) tokenIconFor(chain.id) else null)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(tr(if (r.incoming) R.string.history_received else R.string.history_sent, if (usdt) "USDT" else chain.nativeSymbol),
                color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(tr(if (r.incoming) R.string.history_from else R.string.history_to, shortAddr(r.counterparty)),
                color = c.sub, fontSize = 13.sp, style = LtrText)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Incoming amounts get a plus sign and the ok color; outgoing amounts get a minus sign
            // and the normal text color.
            Text((if (r.incoming) "+" else "−") + fmt(r.amount, if (usdt) chain.usdtDecimals else chain.nativeDecimals),
                color = if (r.incoming) c.ok else c.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, style = LtrText)
            // Pending and failed records show a status word. A success shows a short date in the
            // default locale, or nothing when timeMillis is 0 or below.
            when (r.status) {
                RecordStatus.PENDING -> Text(tr(R.string.status_pending), color = c.warn, fontSize = 12.sp)
                RecordStatus.FAILED -> Text(tr(R.string.status_failed), color = c.bad, fontSize = 12.sp)
                RecordStatus.SUCCESS -> if (r.timeMillis > 0L) Text(
                    DateFormat.getDateInstance(DateFormat.SHORT).format(Date(r.timeMillis)), color = c.sub, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun MeTab(model: WalletViewModel, s: Screen.Home, gate: AuthGate) {
    val c = Tv.c
    val ctx = LocalContext.current
    val pickLang = remember { mutableStateOf(false) }
    val pickTheme = remember { mutableStateOf(false) }
    val askWipe = remember { mutableStateOf(false) }
    // Checked once when MeTab enters composition, and not checked again while the tab stays shown.
    val bioAvailable = remember { Biometric.available(ctx) }
    // Each language is named in itself.
    val langs = listOf("" to tr(R.string.lang_system), "en" to "English", "zh" to "简体中文")
    val card = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.card)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        SectionLabel(tr(R.string.me_general))
        Column(card) {
            // The general section shows the label of the saved language code, where the empty code
            // is the system option. A code that is not in langs is shown as the raw code.
            MeTabSettingsContent(model, langs.firstOrNull { it.first == model.language }?.second ?: model.language, pickLang, pickTheme)
        }
        SectionLabel(tr(R.string.me_security))
        Column(card) {
            // MeTabAuthRowContent returns a composable that is called at once. It receives the
            // gate, both auth prompt texts and whether biometrics are available.
            MeTabAuthRowContent(gate, tr(R.string.me_view_mnemonic_auth), model, s, bioAvailable, c, tr(R.string.bio_enable_auth))()
            SettingRow(tr(R.string.me_lock_now), "", testTag = "me_lock") { model.lockNow() }
        }
        Spacer(Modifier.height(20.dp))
        TvButton(tr(R.string.me_remove_wallet), { askWipe.value = true }, Modifier.fillMaxWidth().testTag("me_wipe"),
            kind = BtnKind.DANGER)
        Spacer(Modifier.height(24.dp))
    }
    // The activity is recreated so its resources take the new language.
    if (pickLang.value) Picker(tr(R.string.me_language), langs, model.language, pickLang) {
        // Picker has already cleared pickLang before this runs. The language is chosen first, and
        // the recreate happens only when the context is an Activity.
        model.chooseLanguage(it)
        (ctx as? Activity)?.recreate()
    }
    // Each ThemeMode entry is offered under its translated label, and the current theme is marked
    // as selected.
    if (pickTheme.value) Picker(tr(R.string.me_appearance), ThemeMode.entries.map { it to tr(it.label) }, model.themeMode, pickTheme) {
        model.setTheme(it)
    }
    // Removing the wallet takes two steps: the button only raises askWipe, and the confirm button
    // comes from MeTabWipeButton. Dismissing the dialog or tapping Cancel clears the flag.
    if (askWipe.value) AlertDialog(
        onDismissRequest = { askWipe.value = false },
        containerColor = c.bg,
        title = { Text(tr(R.string.wipe_title), color = c.text, fontWeight = FontWeight.Bold) },
        text = { Text(tr(R.string.wipe_body), color = c.sub, fontSize = 15.sp, lineHeight = 22.sp) },
        confirmButton = { MeTabWipeButton(model, askWipe, c) },
        dismissButton = { TextButton(onClick = { askWipe.value = false }) { with(MeTabCancelLabel(c)) { invoke() } } },
    )
}

/** A single-choice dialog of the Me tab; a pick closes it. */
@Composable
private fun <T> Picker(title: String, options: List<Pair<T, String>>, selected: T, open: MutableState<Boolean>, onPick: (T) -> Unit) {
    val c = Tv.c
    AlertDialog(
        onDismissRequest = { open.value = false },
        containerColor = c.bg,
        title = { Text(title, color = c.text, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // A row is marked when its value equals selected. Tapping it closes the dialog and
                // then calls onPick, even when that value is already selected. Its test tag is
                // pick_ followed by the label.
                options.forEach { (value, label) ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .selectable(value == selected, role = Role.RadioButton) { open.value = false; onPick(value) }
                            .testTag("pick_$label"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null, so the radio button is drawn only; the row's selectable
                        // handles the tap.
                        RadioButton(value == selected, null, colors = RadioButtonDefaults.colors(selectedColor = c.accent))
                        Spacer(Modifier.width(8.dp))
                        Text(label, color = c.text, fontSize = 15.sp)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { open.value = false }) { MeTabCancelButtonText(c) } },
    )
}
