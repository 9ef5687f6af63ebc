/*
 * Compose screens for onboarding and key access: welcome, safety intro, phrase backup and
 * verification, password setup, creation summary, import, unlock and viewing the stored phrase or
 * key. Each screen takes its colors from Tv.c and sends user actions to WalletViewModel methods.
 * The Screen value passed in (ShowMnemonic, VerifyMnemonic, SetPassword and so on) supplies the
 * words, tested positions or addresses to show. Typed text, picked words and reveal flags live in
 * remember state, and several of these are keyed on that Screen value so they reset when a new one
 * arrives. The progress values given to TopBar are 1 on the intro and backup pages, 2 on
 * verification, and 3 on password setup for a new wallet.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withLink
import androidx.fragment.app.FragmentActivity

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.USE_TESTNET
import com.bratevan.wallet.ui.theme.Tv
import com.bratevan.wallet.wallet.DerivationSelfCheck
import com.bratevan.wallet.i18n.Lang
import com.bratevan.wallet.wallet.ChineseMnemonic
import com.bratevan.wallet.wallet.Credential
import com.bratevan.wallet.wallet.MnemonicQrInput
import com.bratevan.wallet.wallet.PasswordRules
import com.bratevan.wallet.wallet.PrivateKeyInput
import com.bratevan.wallet.wallet.WalletService
import kotlin.text.take
import kotlin.text.takeLast

/**
 * Any id other than tron or ethereum, including an unknown one, falls through to the BNB icon.
 */
fun tokenIconFor(chainId: String): Int = when (chainId) {
    "tron" -> R.drawable.token_trx
    "ethereum" -> R.drawable.token_eth
    else -> R.drawable.token_bnb
}

@Composable
fun WelcomeScreen(vm: WalletViewModel) {
    val c = Tv.c
    // Derivation self-test runs once on this screen.
    val result = remember { DerivationSelfCheck.run() }
    // The weighted inner column takes all the height left over by the testnet self-check line,
    // which stays pinned to the bottom.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .safeDrawingPadding(),
    ) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The three weighted spacers (0.9, 0.7 and 1) split the free height in that ratio, so
            // the logo sits a little above centre. For example, 520dp of free height gives about
            // 180, 140 and 200dp, and the middle gap never drops below 56dp.
            Spacer(Modifier.weight(0.9f))
            Image(
                painter = painterResource(R.drawable.logo_wordmark),
                contentDescription = "Orrin Wallet",
                modifier = Modifier
                    .width(220.dp)
                    .height(59.dp),
                colorFilter = ColorFilter.tint(c.text),
            )
            Spacer(Modifier.weight(0.7f).heightIn(min = 56.dp))
            // Create / import actions, capped in width for wide screens.
            Column(
                Modifier
                    .fillMaxWidth()
                    .widthIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Both actions only forward to the view model, and startCreate or startImport
                // chooses the next screen.
                TvButton(
                    tr(R.string.welcome_create),
                    vm::startCreate,
                    Modifier.fillMaxWidth(),
                )
                TvButton(
                    tr(R.string.welcome_have),
                    vm::startImport,
                    Modifier.fillMaxWidth(),
                    kind = BtnKind.SECONDARY,
                )
            }
            Spacer(Modifier.weight(1f))
        }
        // The self-check result is only displayed on testnet builds.
        if (USE_TESTNET) Text(
            text = tr(
                if (result.passed) R.string.selfcheck_pass
                else R.string.selfcheck_fail
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
                .testTag("selfcheck"),
            color = if (result.passed) c.sub else c.bad,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** The terms acceptance line: the terms and privacy parts are bold, colored
 *  links that open the matching legal page. The `\u0001` and `\u0002` marks
 *  in the row text tell where each link goes. */
@Composable
fun TermsLine(model: WalletViewModel) {
    val c = Tv.c
    val terms = tr(R.string.legal_terms)
    val privacy = tr(R.string.legal_privacy)
    // The two control characters are passed as format arguments. Each translation can therefore
    // place the marks wherever its own word order puts the links.
    val rowText = tr(R.string.welcome_terms, "\u0001", "\u0002")
    val linkStyle = TextLinkStyles(style = SpanStyle(color = c.link, fontWeight = FontWeight.Bold))
    val acceptLine =
        buildAnnotatedString {
            rowText.split('\u0001', '\u0002').forEachIndexed { i, part ->
                append(part)
                when (i) {
                    // remember keyed on the model keeps the same listener object across
                    // recompositions, so the annotated string does not get a fresh click handler
                    // each time.
                    0 ->
                        withLink(
                            LinkAnnotation.Clickable(
                                "terms", linkStyle, remember(model) { LinkInteractionListener { model.openLegal("terms") } },
                            ),
                        ) { append(terms) }
                    1 ->
                        withLink(
                            LinkAnnotation.Clickable(
                                "privacy", linkStyle, remember(model) { LinkInteractionListener { model.openLegal("privacy") } },
                            ),
                        ) { append(privacy) }
                }
            }
        }
    Text(
        acceptLine,
        color = c.sub,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp,
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 4.dp).testTag("welcome_terms"),
    )
}

/** Pre-wallet intro page: every safety item must be ticked before the words can be shown. */
@Composable
fun CreateIntroScreen(vm: WalletViewModel) {
    val c = Tv.c
    // The three texts pair by index with the three flags in checked. An extra item needs a
    // matching false below, or checked[i] goes out of range.
    val items = listOf(tr(R.string.intro_item1), tr(R.string.intro_item2), tr(R.string.intro_item3))
    // The flags live only while this screen is in composition, so leaving and returning starts
    // with every box unticked.
    val checked = remember { mutableStateListOf(false, false, false) }
    // Read so a configuration change recomposes this screen.
    LocalConfiguration.current
    // The locale comes from the system resources rather than the app context. An in-app language
    // choice therefore does not change whether Chinese words are offered.
    val locale = Resources.getSystem().configuration.locales[0]
    // Chinese mnemonic words are offered and preselected when the system prefers Simplified Chinese.
    val offerZh = Lang.isSimplifiedChinese(locale) && ChineseMnemonic.available
    // Runs on entry and whenever offerZh changes, passing offerZh itself. When Chinese is not
    // offered it selects English, and on each return to this screen any earlier manual choice is
    // reset to that default.
    LaunchedEffect(offerZh) { vm.chooseMnemonicLanguage(offerZh) }
    // System back returns to the welcome page.
    BackHandler(onBack = vm::backToWelcome)
    // The footer hint stays visible while any box is unticked, and the show-words button is
    // enabled only when all three are ticked.
    TvPage(
        header = { TopBar(onBack = { vm.backToWelcome() }, progress = 1) },
        footer = {
            if (checked.any { !it }) {
                Text(
                    tr(R.string.intro_check_all), color = c.sub, fontSize = 13.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
                )
            }
            TvButton(
                tr(R.string.intro_show),
                enabled = checked.all { it },
                onClick = vm::showNewMnemonic,
                modifier = Modifier.fillMaxWidth(),
            )
            TermsLine(vm)
        },
    ) {
        Box(
            Modifier.padding(top = 12.dp).size(56.dp).clip(RoundedCornerShape(16.dp)).background(c.card),
            contentAlignment = Alignment.Center,
        ) {
            Icon(painterResource(R.drawable.ic_shield), null, Modifier.size(28.dp), tint = c.text)
        }
        H1(tr(R.string.intro_title))
        Lead(tr(R.string.intro_lead))
        // The language picker appears only when Chinese is offered. Its selection reads
        // vm.zhMnemonic, so it shows whatever the view model holds, including the default set by
        // the effect above.
        if (offerZh) {
            Spacer(Modifier.height(16.dp))
            Text(tr(R.string.mnemonic_lang), color = c.sub, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 8.dp))
            val zhLabel = tr(R.string.mnemonic_lang_zh)
            val enLabel = tr(R.string.mnemonic_lang_en)
            Segmented(
                options = listOf(true, false),
                selected = vm.zhMnemonic,
                label = { if (it) zhLabel else enLabel },
                onSelect = { vm.chooseMnemonicLanguage(it) },
                testTagPrefix = "mn_lang_",
            )
            if (vm.zhMnemonic) {
                Spacer(Modifier.height(8.dp))
                Text(tr(R.string.mnemonic_zh_note), color = c.sub, fontSize = 12.sp, lineHeight = 18.sp,
                    modifier = Modifier.testTag("mn_zh_note"))
            }
        }
        Spacer(Modifier.height(20.dp))
        // Each row is a single toggleable checkbox: a tap anywhere on the row flips checked[i],
        // and the drawn square only mirrors that flag.
        items.forEachIndexed { i, item ->
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(c.card)
                .toggleable(value = checked[i], role = Role.Checkbox) { checked[i] = it }
                .testTag("intro_$i")
                .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top) {
                // A ticked box is filled and outlined in the accent color with a white check. An
                // unticked box shows the page background with a subdued border.
                Box(Modifier.padding(top = 1.dp).size(22.dp).clip(RoundedCornerShape(7.dp))
                    .background(if (checked[i]) c.accent else c.bg)
                    .border(1.5.dp, if (checked[i]) c.accent else c.sub, RoundedCornerShape(7.dp)),
                    contentAlignment = Alignment.Center) {
                    if (checked[i]) Icon(painterResource(R.drawable.ic_check), null, Modifier.size(14.dp), tint = Color.White)
                }
                Text(item, color = c.text, fontSize = 15.sp, lineHeight = 23.sp, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun BackupScreen(vm: WalletViewModel, s: Screen.ShowMnemonic) {
    val c = Tv.c
    // Hidden again whenever a different mnemonic is shown.
    var shown by remember(s) { mutableStateOf(false) }
    // System back calls startCreate, unlike the top-bar arrow, which calls backToWelcome.
    BackHandler(onBack = vm::startCreate)
    // The done button receives shown as its fourth argument and passes s.words to proceedToVerify.
    TvPage(
        header = { TopBar(vm::backToWelcome, progress = 1) },
        footer = { TvButton(tr(R.string.backup_done), { vm.proceedToVerify(s.words) }, Modifier.fillMaxWidth(), shown) },
    ) {
        H1(tr(R.string.backup_title))
        Lead(tr(R.string.backup_lead))
        Spacer(Modifier.height(20.dp))

        // mnemonic grid (hidden by default). Box so the reveal overlay can sit on top of it.
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.card).padding(14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Words are laid out three per row, and the shown number is row * 3 + col + 1. For
                // example, the second word of the third row (row 2, col 1) is numbered 8. A
                // shorter last row shares the width among its own cells, so two words there get
                // half each.
                s.words.chunked(3).forEachIndexed { row, rowWords ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        rowWords.forEachIndexed { col, w ->
                            val idx = row * 3 + col
                            Row(
                                Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(10.dp)).background(c.bg).padding(horizontal = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("${idx + 1}", color = c.sub, fontSize = 13.sp, modifier = Modifier.width(18.dp))
                                // Until revealed, every word is replaced by the same five-dot
                                // mask, so neither the words nor their lengths show. The slot
                                // numbers stay visible.
                                Text(
                                    if (shown) w else "•••••",
                                    color = c.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                    softWrap = false, maxLines = 1,
                                    modifier = Modifier.testTag("word_$idx"),
                                )
                            }
                        }
                    }
                }
            }
            // The overlay covers the whole grid through matchParentSize and is the only thing that
            // sets shown. Once tapped, it stays gone until s changes.
            if (!shown) {
                Column(
                    Modifier.matchParentSize().clip(RoundedCornerShape(16.dp))
                        .background(c.card.copy(alpha = 0.92f))
                        .clickable(role = Role.Button) { shown = true }
                        .testTag("reveal"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Icon(painterResource(R.drawable.ic_eye), null, modifier = Modifier.size(28.dp), tint = c.text)
                    Spacer(Modifier.height(10.dp))
                    Text(tr(R.string.backup_reveal), color = c.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(tr(R.string.backup_reveal_hint), color = c.sub, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        StatusLine(R.drawable.ic_alert, tr(R.string.backup_warn1), c.sub)
        Spacer(Modifier.height(8.dp))
        StatusLine(R.drawable.ic_alert, tr(R.string.backup_warn2), c.sub)
    }
}

/**
 * Confirm that the seed was written down: show the slots in position order with the other words
 * masked and ask the user to fill the tested slots from the shuffled options. The answer is
 * checked only at submit, never by what this screen lets the user tap.
 */
@Composable
fun VerifyScreen(vm: WalletViewModel, s: Screen.VerifyMnemonic) {
    val c = Tv.c
    // Words chosen so far, in slot order: picked[k] answers slot s.positions[k]. This list and
    // wrong both reset when a new VerifyMnemonic arrives.
    val picked = remember(s) { mutableStateListOf<String>() }
    var wrong by remember(s) { mutableStateOf(false) }
    // The options are the words at the tested positions, shuffled once per s so their order holds
    // across recompositions. For example, positions [2, 5, 9] give those three words in random
    // order.
    val options = remember(s) { s.positions.map { s.words[it] }.shuffled() }
    // The top-bar arrow, system back and the regenerate button all call showNewMnemonic, which
    // drops this attempt.
    val back = { vm.showNewMnemonic() }
    BackHandler { back() }
    // Confirm stays disabled until every tested slot is filled, and again after a wrong answer, so
    // the user must change a pick before retrying. wrong is set from the negation of
    // submitVerification's result.
    TvPage(
        header = { TopBar(onBack = back, progress = 2) },
        footer = {
            TvButton(
                tr(R.string.confirm),
                { wrong = !vm.submitVerification(s, picked.toList()) },
                Modifier.fillMaxWidth().testTag("verify_submit"),
                enabled = picked.size == s.positions.size && !wrong,
            )
            TvButton(tr(R.string.verify_regenerate), back, Modifier.fillMaxWidth(), kind = BtnKind.TEXT)
        },
    ) {
        H1(tr(R.string.verify_title))
        Lead(tr(R.string.verify_lead))
        Spacer(Modifier.height(20.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every position is drawn in order, three per row. idx is the slot's place in
            // s.positions, or -1 for a position that is not tested.
            for (row in s.words.indices.chunked(3)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    for (pos in row) {
                        val idx = s.positions.indexOf(pos)
                        // non-test slots render as a plain masked label (no tap target), test slots as blanks
                        val sh = RoundedCornerShape(10.dp)
                        if (idx < 0) {
                            Row(
                                Modifier.weight(1f).height(44.dp).clip(sh).background(c.card)
                                    .padding(horizontal = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text((pos + 1).toString(), Modifier.width(20.dp), color = c.sub, fontSize = 12.sp)
                                Text("•••••", color = c.sub, fontSize = 15.sp)
                            }
                        } else {
                            // filled is the answer already given for this slot. active marks the
                            // next slot to fill, because picks are taken in s.positions order.
                            // With three tested slots and one pick, idx 0 is filled, idx 1 is
                            // active and idx 2 waits.
                            val filled = picked.getOrNull(idx)
                            val active = idx == picked.size
                            val fg: Color
                            val bg: Color
                            val bd: Color
                            // A wrong answer turns every tested slot red, which takes precedence
                            // over the filled, active and waiting styles.
                            when {
                                wrong -> { fg = c.bad; bg = c.badSoft; bd = c.bad }
                                filled != null -> { fg = c.accentText; bg = c.accentSoft; bd = Color.Transparent }
                                active -> { fg = c.text; bg = c.bg; bd = c.accent }
                                else -> { fg = c.sub; bg = c.bg; bd = c.weak }
                            }
                            // The spoken description gives the visible slot number (pos + 1) and
                            // the chosen word, if there is one.
                            val desc = if (filled != null) tr(R.string.verify_slot_filled, pos + 1, filled)
                            else tr(R.string.verify_slot_empty, pos + 1)
                            Row(
                                Modifier
                                    .weight(1f).height(44.dp).clip(sh).background(bg)
                                    .border(if (active || wrong) 2.dp else 1.5.dp, bd, sh)
                                    .clickable(role = Role.Button) {
                                        // Tapping a filled slot drops that pick and every later
                                        // one. For example, with positions [2, 5, 9] all filled,
                                        // tapping position 5 (idx 1) leaves only the pick for
                                        // position 2 and makes slot 5 active again. Tapping an
                                        // empty slot does nothing.
                                        if (filled != null) {
                                            while (picked.size > idx) picked.removeAt(picked.size - 1)
                                            wrong = false
                                        }
                                    }
                                    .semantics(mergeDescendants = false) { contentDescription = desc }
                                    .testTag("slot_$pos").padding(horizontal = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text((pos + 1).toString(), Modifier.width(20.dp), color = fg, fontSize = 12.sp)
                                Text(filled ?: "", color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
        Text(tr(R.string.verify_pick), color = c.sub, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for (word in options) {
                // Once an option is in picked it is greyed out and cannot be tapped, and no option
                // accepts taps after all slots are filled.
                val used = word in picked
                Box(
                    Modifier
                        .weight(1f).height(48.dp).clip(RoundedCornerShape(12.dp))
                        .background(if (used) c.card else c.weak)
                        .clickable(enabled = !used && picked.size < s.positions.size, role = Role.Button) {
                            // A new pick fills the active slot and clears wrong, which lets
                            // confirm become enabled again once every slot is filled.
                            picked.add(word); wrong = false
                        }
                        .testTag("opt_$word"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(word, color = if (used) c.disText else c.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        if (wrong) {
            Spacer(Modifier.height(16.dp))
            StatusLine(icon = R.drawable.ic_alert, text = tr(R.string.verify_wrong), color = c.bad, modifier = Modifier.testTag("verify_error"))
        }
    }
}

/**
 * Choosing the wallet password, with an optional biometric unlock. Without a phrase (an existing wallet)
 * the upgrade copy is shown and back navigation is not offered.
 */
@Composable
fun PasswordScreen(vm: WalletViewModel, s: Screen.SetPassword) {
    val c = Tv.c
    val context = LocalContext.current
    // Biometric support is checked once per entry into composition. bio starts on when support
    // exists, and it is still ANDed with bioAvailable on submit.
    val bioAvailable = remember { Biometric.available(context) }
    var pw by remember { mutableStateOf("") }
    var pw2 by remember { mutableStateOf("") }
    var show by remember { mutableStateOf(false) }
    var bio by remember { mutableStateOf(bioAvailable) }
    var err by remember { mutableStateOf<String?>(null) }
    // Recomputed from the current text on every recomposition; the bars and the label below both
    // read it.
    val strength = PasswordRules.strength(pw)

    // Back returns to the phrase step the user came from.
    val back: (() -> Unit)? = if (s.mnemonic == null) {
        null
    } else if (s.next == AfterPassword.CREATED) {
        // remember keyed on vm keeps the same function reference between recompositions. A created
        // wallet goes back through startCreate, and any other next step through startImport.
        remember(vm) { vm::startCreate }
    } else {
        remember(vm) { vm::startImport }
    }
    // With no back action (the upgrade path), this screen does not intercept system back.
    if (back != null) {
        BackHandler(onBack = back)
    }

    // For a new wallet the top bar gets a null title and progress 3; every other path passes an
    // empty title and progress 0.
    TvPage(
        header = {
            TopBar(
                back,
                if (s.next == AfterPassword.CREATED) null else "",
                if (s.next == AfterPassword.CREATED) 3 else 0,
            )
        },
        footer = {
            Text(
                tr(R.string.pw_forget_note),
                modifier = Modifier.fillMaxWidth(),
                color = c.sub,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            TvButton(
                text = tr(R.string.done),
                onClick = { err = vm.submitPassword(s, pw, pw2, bio && bioAvailable) },
                modifier = Modifier.fillMaxWidth().testTag("pw_done"),
            )
        },
    ) {
        H1(tr(if (s.mnemonic == null) R.string.pw_title_upgrade else R.string.pw_title))
        Lead(tr(if (s.mnemonic == null) R.string.pw_lead_upgrade else R.string.pw_lead))
        Spacer(Modifier.height(24.dp))
        FieldLabel(tr(R.string.pw_label))
        // Every edit in either field clears err, so a shown error disappears as soon as the user
        // types.
        TvField(
            value = pw,
            onValueChange = {
                pw = it
                err = null
            },
            modifier = Modifier.testTag("pw1"),
            placeholder = tr(R.string.pw_rule),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
            trailing = {
                // Toggles between showing and masking the password.
                Icon(
                    painterResource(if (show) R.drawable.ic_eye_off else R.drawable.ic_eye),
                    contentDescription = null,
                    tint = c.sub,
                    modifier = Modifier.clickable { show = !show },
                )
            },
        )
        Spacer(Modifier.height(10.dp))
        // Four strength bars, filled up to the current strength.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // i runs from 1 to 4, and bar i is colored when i <= strength: ok from strength 3 up,
            // warn below that. For example, strength 2 colors bars 1 and 2 in warn and leaves 3
            // and 4 weak, while strength 4 colors all four ok.
            for (i in 1 until 5) {
                Box(
                    Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp))
                        .background(if (i <= strength) (if (strength >= 3) c.ok else c.warn) else c.weak),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The label shows the rule text while the field is empty, then weak for strength 0 or 1,
        // medium for 2, and strong for 3 and above. Only strong gets the ok color.
        Text(
            if (pw.isEmpty()) {
                tr(R.string.pw_rule)
            } else if (strength >= 3) {
                tr(R.string.pw_strong)
            } else if (strength == 2) {
                tr(R.string.pw_medium)
            } else {
                tr(R.string.pw_weak)
            },
            color = if (strength >= 3) c.ok else c.sub,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(18.dp))
        FieldLabel(tr(R.string.pw_again))
        // The confirm field is marked as an error only while an error is shown and the two entries
        // differ, so other errors leave it unmarked.
        TvField(
            value = pw2,
            onValueChange = {
                pw2 = it
                err = null
            },
            modifier = Modifier.testTag("pw2"),
            isError = err != null && pw != pw2,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation(),
        )
        // err holds the message returned by submitPassword; null means there is nothing to show.
        err?.let {
            Spacer(Modifier.height(10.dp))
            StatusLine(R.drawable.ic_alert, it, c.bad, Modifier.testTag("pw_error"))
        }
        // When biometrics are unavailable the switch is hidden, and bio is ignored on submit.
        if (bioAvailable) {
            Spacer(Modifier.height(24.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
            Row(
                Modifier.fillMaxWidth().padding(vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(tr(R.string.bio_title), color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(tr(R.string.bio_hint), color = c.sub, fontSize = 13.sp)
                }
                TvSwitch(bio, { bio = it }, Modifier.testTag("bio_switch"))
            }
        }
    }
}

// ── created ────────────────────────────────────────────────────────────
@Composable
fun CreatedScreen(vm: WalletViewModel, s: Screen.Created) {
    val c = Tv.c
    // The enter button hands the same addresses to enterWallet. Each row shows the chain icon, its
    // tokenStandard in a fixed 64dp column so the addresses line up, and the shortened address.
    TvPage(
        footer = {
            TvButton(
                text = tr(R.string.created_enter),
                onClick = { vm.enterWallet(s.addresses) },
                modifier = Modifier.fillMaxWidth(),
            )
        },
        content = {
            Spacer(Modifier.height(120.dp))
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(c.okSoft),
                contentAlignment = Alignment.Center,
            ) { Icon(painterResource(R.drawable.ic_check), contentDescription = null, tint = c.ok, modifier = Modifier.size(32.dp)) }
            H1(
                text = tr(R.string.created_title),
            )
            Lead(
                text = tr(R.string.created_lead),
            )
            Spacer(Modifier.height(16.dp))
            s.addresses.forEach { a ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(id = tokenIconFor(a.chain.id)),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp).clip(CircleShape),
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = a.chain.tokenStandard,
                        color = c.text,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.width(64.dp),
                    )
                    Text(
                        text = shortAddr(a.address),
                        color = c.sub,
                        fontSize = 14.sp,
                        style = LtrText,
                    )
                }
                // A divider follows every row, including the last one.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.line))
            }
        },
    )
}

// Shortens long addresses to the first 6 and last 4 characters.
fun shortAddr(a: String): String {
    // Strings of 14 characters or fewer come back unchanged. Longer ones become 6 + 1 + 4 = 11
    // characters, so a 42-character address shrinks to its first six characters, an ellipsis and
    // its last four.
    return if (a.length > 14) {
        a.take(6) + "…" + a.takeLast(4)
    } else a
}

// Wallet import page: the mnemonic or private key field, the kind switch, the error and warning
// lines, and the QR scanner.
@Composable
fun ImportScreen(vm: WalletViewModel, home: Screen.Home? = null, gate: AuthGate? = null) {
    val c = Tv.c
    // Resolved during composition so that the scanner callback, which runs outside composition,
    // can set it as the error.
    val invalidScan = tr(R.string.import_scan_invalid)
    // The holders go to the footer and the scan button; the delegates serve this screen.
    val scanningState = remember { mutableStateOf(false) }
    var scanning by scanningState
    val textState = remember { mutableStateOf("") }
    var text by textState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Private-key mode only from inside the app (onboarding is always the mnemonic path).
    val keyModeState = remember { mutableStateOf(false) }
    var keyMode by keyModeState
    // An onboarding import returns to the welcome page. An import started from home cancels
    // through cancelImportWallet with that home screen.
    val back: () -> Unit = { if (home == null) vm.backToWelcome() else vm.cancelImportWallet(home) }
    val authReason = tr(R.string.wallet_import_auth)
    val mnemonicLabel = tr(R.string.import_kind_mnemonic)
    val keyLabel = tr(R.string.import_kind_private_key)

    // Live word count, shown in mnemonic mode. Chinese input is normalized before splitting;
    // other input splits on whitespace.
    val wordCount = if (ChineseMnemonic.looksChinese(text)) {
        // Only non-empty pieces between single spaces are counted in the normalized form, so
        // leftover double spaces do not add words.
        ChineseMnemonic.normalize(text).split(" ").count { it.isNotEmpty() }
    } else {
        // Example: "  w1  w2\n w3 " trims and splits on runs of whitespace into three words. Empty
        // text trims to "", splits into one empty string and counts 0.
        text.trim().split(Regex("\\s+")).count { it.isNotEmpty() }
    }
    // Offer a switch to key mode when mnemonic input looks like a private key.
    val looksLikeKey = home != null && !keyMode && PrivateKeyInput.looksLike(text)
    BackHandler(onBack = back)
    // The scan button receives scanningState. The footer is built by ImportScreenContent from the
    // same holders, so it reads and writes the same text, key mode and error as the fields here.
    TvPage(
        header = {
            TopBar(
                onBack = back,
                trailing = { ImportScreenScanButton(scanningState, c)() },
            )
        },
        {
            with(ImportScreenContent(home, vm, gate, authReason, keyModeState, textState, errorState)) { invoke() }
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
            // The mode switch exists only inside the app. Choosing the other mode clears the text
            // and error, so a phrase never carries over into key mode or back; reselecting the
            // current mode changes nothing.
            Segmented(
                options = listOf(false, true),
                selected = keyMode,
                label = { mode -> if (mode) keyLabel else mnemonicLabel },
                onSelect = { mode ->
                    if (mode != keyMode) {
                        keyMode = mode
                        text = ""
                        error = null
                    }
                },
                testTagPrefix = "import_kind_",
            )
        }
        Spacer(Modifier.height(20.dp))
        // Key mode uses a minimum of three lines and phrase mode five. isError follows only the
        // local error.
        TvField(
            value = text,
            onValueChange = { text = it; error = null },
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
        // Tapping this hint moves to key mode but keeps the typed text, unlike the mode switch
        // above, which clears it.
        if (looksLikeKey) {
            Spacer(Modifier.height(8.dp))
            Text(
                tr(R.string.import_looks_like_key),
                modifier = Modifier.clickable(onClick = {
                    keyMode = true
                    error = null
                }).testTag("import_switch_key"),
                color = c.link, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // A local error takes precedence. Otherwise, inside the app the view model's
        // importWalletError is shown; during onboarding only the local error can appear.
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
    // The scanner stays open on a rejected code and shows invalidScan. It closes only when a
    // payload is accepted or through onClose.
    if (scanning) {
        QrScanner(
            onResult = { raw ->
                val payload = raw.trim()
                val isKey = PrivateKeyInput.looksLike(payload)
                when {
                    // In private-key mode only a key is accepted.
                    keyMode -> if (isKey) {
                        // In key mode the trimmed key replaces the field. Anything else leaves the
                        // field as it was and keeps scanning.
                        text = payload
                        error = null
                        scanning = false
                    } else {
                        error = invalidScan
                    }
                    // Inside the app a scanned key switches to key mode.
                    home != null && isKey -> {
                        // Inside the app a scanned key fills the field and switches to key mode in
                        // one step, without the clearing done by the segmented switch.
                        text = payload
                        error = null
                        keyMode = true
                        scanning = false
                    }
                    // Outside key mode, any non-empty text that does not look like a key is taken
                    // as a phrase without further checks here. An empty payload, or a key scanned
                    // during onboarding, falls through to the error.
                    payload.isNotEmpty() && !isKey -> {
                        text = payload
                        error = null
                        scanning = false
                    }
                    else -> error = invalidScan
                }
            },
            onClose = { scanning = false },
            hint = R.string.import_scan_hint,
        )
    }
}

/**
 * These read or write a MutableState's value; handleScanResult uses them to update the holders it
 * is given.
 */
private fun MutableState<Boolean>.readFlag(): Boolean = value

private fun MutableState<Boolean>.setFlag(v: Boolean) { value = v }

private fun MutableState<String>.setText(v: String) { value = v }

private fun MutableState<String>.readText(): String = value

/**
 * MutableState<String> and MutableState<String?> erase to the same JVM type, so the nullable
 * overloads need their own JVM names to avoid clashing with setText and readText above.
 */
@JvmName("setOptionalText")
private fun MutableState<String?>.setText(v: String?) { value = v }

@JvmName("readOptionalText")
private fun MutableState<String?>.readText(): String? = value

/**
 * Applies a scanned code to import state owned by the caller, and always clears scanning first. A
 * private key (only when home is given) sets confirming and stores the trimmed key. A QR that
 * MnemonicQrInput parses into a valid mnemonic clears confirming and stores the parsed phrase.
 * Both of these clear stage. Anything else sets stage to restoreInvalidMsg and leaves the input
 * unchanged. Unlike ImportScreen's own callback, the scanner closes even on a rejected code.
 */
internal fun handleScanResult(
    home: Screen.Home?,
    raw: String,
    scanning: MutableState<Boolean>,
    confirming: MutableState<Boolean>,
    mnemonicInput: MutableState<String>,
    stage: MutableState<String?>,
    restoreInvalidMsg: String,
) {
    scanning.setFlag(false)
    // Private key input is only accepted when a home screen is given, and is checked
    // before the scan is parsed as a mnemonic.
    if (home != null && PrivateKeyInput.looksLike(raw)) {
        confirming.setFlag(true)
        // looksLike is applied to the raw text, while the stored key is trimmed.
        mnemonicInput.setText(raw.trim())
        stage.setText(null)
        return
    }
    val parsed = MnemonicQrInput.parse(raw)
    // runCatching turns an exception from the validity check into false, so a malformed phrase
    // takes the invalid branch instead of propagating.
    if (parsed != null && runCatching { WalletService.isValidMnemonic(parsed) }.getOrDefault(false)) {
        confirming.setFlag(false)
        mnemonicInput.setText(parsed)
        stage.setText(null)
    } else {
        // Unparsable scan or invalid mnemonic
        stage.setText(restoreInvalidMsg)
    }
}

@Composable
fun UnlockScreen(model: WalletViewModel) {
    val c = Tv.c
    val ctx = LocalContext.current
    // Biometric prompting needs a FragmentActivity; in any other context the biometric option is
    // hidden.
    val activity = ctx as? FragmentActivity
    // The hardware check is remembered once, while bioAvailable is recomputed on every composition
    // from the view model's flags.
    val bioOk = remember { Biometric.available(ctx) }
    // No bio unlock while an upgrade is pending.
    val bioAvailable = model.biometricEnabled && activity != null && bioOk && !model.needsUpgrade

    var pw by remember { mutableStateOf("") }

    val bioTitle = tr(R.string.unlock_bio_title)
    // Returns quietly when the view model supplies no decrypt cipher or there is no activity. On
    // success the prompt's result is wrapped in Credential.Bio and passed to unlockWith.
    // Cancelling does nothing, leaving the password path open.
    fun tryBio() {
        val cipher = model.bioDecryptCipher() ?: return
        val act = activity ?: return
        Biometric.prompt(
            activity = act,
            title = bioTitle,
            cipher = cipher,
            onSuccess = { model.unlockWith(Credential.Bio(it)) },
            onCancel = {},
        )
    }
    // Auto-prompt once when the screen is first shown.
    LaunchedEffect(Unit) { if (bioAvailable) tryBio() }

    // Sends the typed password to the view model. Failures come back through model.unlockError,
    // which marks the field and is shown below it.
    fun tryPassword() {
        model.unlock(pw)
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
                    if (c.isDark) Color(0xFF262C34) else Color.Transparent,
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
        // When bioMessage is set, it is shown as a warning line under the lead text.
        model.bioMessage?.let {
            Spacer(Modifier.height(10.dp))
            StatusLine(R.drawable.ic_alert, it, c.warn)
        }
        Spacer(Modifier.height(36.dp))

        TvField(
            value = pw, onValueChange = { pw = it },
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
        // The button is disabled while the field is empty, so it never sends an empty password to
        // unlock.
        TvButton(tr(R.string.unlock_btn), ::tryPassword, Modifier.fillMaxWidth().testTag("unlock_btn"), enabled = pw.isNotEmpty())

        if (bioAvailable) {
            Spacer(Modifier.height(8.dp))
            TvButton(tr(R.string.unlock_bio_btn), ::tryBio, kind = BtnKind.TEXT, icon = R.drawable.ic_fingerprint)
        }
        Spacer(Modifier.weight(1f))
        // A forgotten password leads into the import flow through startImport.
        TvButton(tr(R.string.unlock_forgot), onClick = model::startImport,
            modifier = Modifier.padding(bottom = 12.dp), kind = BtnKind.TEXT)
    }
}

@Composable
fun ViewMnemonicScreen(vm: WalletViewModel, s: Screen.ViewMnemonic) {
    val c = Tv.c
    // One handler for system back, the top bar arrow and the done button.
    val back = { backHomeFromViewMnemonic(vm, s) }
    BackHandler(onBack = back)
    // The title and warning both switch on s.privateKey, and the done button uses the same back
    // action.
    TvPage(
        { TopBar(back, tr(if (s.privateKey) R.string.me_view_private_key else R.string.me_view_mnemonic)) },
        {
            TvButton(
                tr(R.string.done),
                back,
                Modifier.fillMaxWidth()
            )
        }
    ) {
        Spacer(Modifier.height(8.dp))
        StatusLine(
            R.drawable.ic_alert,
            tr(if (s.privateKey) R.string.view_private_key_warn else R.string.view_mnemonic_warn), c.bad
        )
        Spacer(Modifier.height(16.dp))
        // In key mode the key is the first element of s.words. first() throws on an empty list, so
        // this branch expects at least one entry.
        if (s.privateKey) {
            Text(
                s.words.first(), Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp)).background(c.card)
                    .padding(16.dp).testTag("view_private_key"),
                color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                lineHeight = 24.sp, style = LtrText
            )
        } else {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.card)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Uses the same three-per-row numbering as the backup grid, but with no mask: n =
                // row * 3 + col + 1, so row 3, col 2 is word 12.
                s.words.chunked(3).forEachIndexed { row, rowWords ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        rowWords.forEachIndexed { col, word ->
                            val n = row * 3 + col + 1
                            Row(
                                Modifier.weight(1f).height(44.dp)
                                    .clip(RoundedCornerShape(10.dp)).background(c.bg)
                                    .padding(horizontal = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    n.toString(), Modifier.width(18.dp),
                                    color = c.sub, fontSize = 13.sp
                                )
                                Text(
                                    word, color = c.text, fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Small helpers that set text state for the password, import and unlock fields and that
// return from the view-mnemonic screen to home.
private fun backHomeFromViewMnemonic(model: WalletViewModel, mnemonic: Screen.ViewMnemonic) {
    // Returns to the Home screen carried inside the ViewMnemonic state.
    model.backHome(mnemonic.home)
}

/**
 * Each of these setters writes s into the given holder's value and does nothing else.
 */
private fun setPasswordFieldA(state: MutableState<String>, s: String) { state.value = s }

private fun setPasswordFieldB(state: MutableState<String>, s: String) { state.value = s }

private fun setPasswordFieldC(state: MutableState<String>, s: String) { state.value = s }

internal fun setImportFieldA(state: MutableState<String>, s: String) { state.value = s }

internal fun setImportFieldB(state: MutableState<String>, s: String) { state.value = s }

private fun setUnlockField(state: MutableState<String>, s: String) { state.value = s }
