/*
 * Shows the wallet's onboarding screens by watching the view model's state and crossfading between
 * a spinner, first-run screens, password entry and the ready route. In first run, the state's
 * screen picks the language, phrase or password step. The phrase screen has two modes set by the
 * screen's import flag. Create mode passes a newly generated phrase to the view model's password
 * step. Import mode keeps the typed words and any error as remembered local state, parses the
 * words on every recomposition, and enables Next only once parsing succeeds.
 */
package com.bratevan.wallet.ui

// Another version's onboarding: WalletState navigation, phrase entry and the
// create/import choice. Nothing in this version calls it; it stays out of the build.

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv
import com.bratevan.wallet.wallet.PasswordRules

/** A write-once new wallet awaiting confirmation, plus its restore-phrase BYTES for the "saved" toggle. */
class PendingCreate(val phrase: Phrase, val pass: Passphrase, val bytes: ByteArray)

/**
 * Root: transitions on [WalletState]. First-run runs the Welcome →
 * Language → Mnemonic(Create/Import) → Password → NewWalletBackup chain; reaching Ready registers the pending
 * intent and drops into the main-app Receive screen.
 */
@Composable
fun OnboardingNav(model: WalletViewModel, pendingUri: String?, onRegisterIntent: () -> Unit, onDone: () -> Unit) {
    /**
     * Collecting the flow as Compose state makes each new view-model state recompose this
     * function, which updates both the back handler and the crossfade below.
     */
    val state by model.state.collectAsState()

    /**
     * The handler is enabled only in first run while the state reports canGoBack, so in any other
     * case the system back press goes to handlers further out; the explicit cast is needed because
     * a delegated property cannot be smart cast.
     */
    BackHandler(enabled = state is WalletState.FirstRun && (state as WalletState.FirstRun).canGoBack) {
        // Going back is left to the view model, which emits the earlier first-run screen as a new
        // state.
        model.firstRunBack()
    }

    /**
     * The content uses the lambda's s rather than state, so the outgoing screen keeps drawing its
     * own state while the fade runs.
     */
    Crossfade(targetState = state, label = "onboarding") { s ->
        when (s) {
            is WalletState.Loading -> FullScreenSpinner()
            is WalletState.FirstRun -> when (val scr = s.screen) {
                is Screen.Language -> LanguageScreen(model, locked = false)
                is Screen.Mnemonic -> MnemonicScreen(model, scr)
                is Screen.SetPassword -> PasswordScreen(model, scr)
            }
            is WalletState.NeedsPassword -> PasswordEntry(model, s)
            is WalletState.Ready -> ReadyRoute(s.wallet, pendingUri, onRegisterIntent, onDone)
        }
    }
}

/** Creating or entering a phrase. Restore is a first-class choice on the first card — not a corner link. */
@Composable
private fun MnemonicScreen(model: WalletViewModel, scr: Screen.Mnemonic) {
    val c = Tv.c
    var words by remember { mutableStateOf("") }
    var issue by remember { mutableStateOf<String?>(null) }
    // The phrase language is fixed here, so it does not follow the choice made on the language
    // screen.
    val lang = ENGLISH
    // Recomputed from the current text on each recomposition; it feeds both the field helper and
    // the counter line under the hint.
    val wordCount = countWords(words)
    // Because parsing runs on each recomposition, the Next button's enabled flag follows the text
    // as it is typed; in create mode parsed stays null and canNext is always true.
    val parsed = if (scr.import) PinWallet.parseImport(words, lang) else null
    val canNext = !scr.import || parsed is Ok

    TvPage(
        topBar = {
            TopBar(onBack = { model.startOpenOrFresh() }, progress = 1)
        },
        footer = {
            TvButton(
                text = tr(R.string.next),
                onClick = {
                    if (scr.import) {
                        // The words are parsed again at click time, and the Ok value is what moves
                        // on to the password step.
                        when (val r = PinWallet.parseImport(words, lang)) {
                            is Ok -> {
                                // The parsed result goes to the password step tagged as imported,
                                // so the view model can tell which flow set the password.
                                model.goPassword(AfterPassword.IMPORTED, r.value)
                            }
                            is Err -> {
                                // The message stays until the next edit, because onValueChange
                                // resets issue to null; while it is set it replaces the word-count
                                // hint and puts the field in its error style.
                                issue = tr(
                                    R.string.recovery_phrase_invalid_word_count,
                                    r.error.code.name,
                                )
                            }
                        }
                    } else {
                        // The phrase is generated at click time, so each press produces a
                        // different phrase; the create button further down makes the same call.
                        model.goPassword(AfterPassword.CREATED, newPhrase())
                    }
                },
                enabled = canNext,
                modifier = Modifier.fillMaxWidth().testTag("mnemonic_next"),
            )
        },
    ) {
        // Both modes share the remembered words and issue state, but create mode never reads or
        // changes them.
        if (!scr.import) {
            H1(tr(R.string.create_title))
            Lead(tr(R.string.create_lead))
            Spacer(Modifier.height(24.dp))
            // The 12 / 24 choice lives ON the Create card now. Default 12 words; 24 enhances security.
            PillChoice(
                listOf(tr(R.string.mnemonic_words_12), tr(R.string.mnemonic_words_24)),
                selected = 0,
                onSelect = {},
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(24.dp))
            // The warning note sits between the word-count choice and the create button, so it is
            // shown before the user commits to a new phrase.
            NoteCard(
                tr(R.string.create_note),
                tone = NoteCardTone.Warn,
                icon = R.drawable.ic_info,
            )
            Spacer(Modifier.height(24.dp))
            TvButton(
                text = tr(R.string.create_button),
                onClick = { model.goPassword(AfterPassword.CREATED, newPhrase()) },
                modifier = Modifier.fillMaxWidth().testTag("create_confirm"),
            )
            // Restore is a second path on the same first card.
            Spacer(Modifier.height(12.dp))
            // Switching to import is handled by the view model, which emits a Mnemonic screen with
            // the import flag set, and this function then draws the entry branch.
            TvButton(
                text = tr(R.string.i_have_phrase),
                onClick = { model.startImport() },
                modifier = Modifier.fillMaxWidth().testTag("import_from_create"),
                style = ButtonStyle.Secondary,
            )
        } else {
            H1(tr(R.string.import_title))
            Lead(tr(R.string.import_lead))
            Spacer(Modifier.height(20.dp))
            FieldLabel(tr(R.string.import_label))
            // Each edit stores the new text and clears any earlier parse error, so a stale message
            // never outlives the text that caused it.
            TvField(
                value = words,
                onValueChange = {
                    words = it
                    issue = null
                },
                placeholder = tr(R.string.import_placeholder),
                error = issue != null,
                height = 140.dp,
                modifier = Modifier.testTag("word_field"),
                helper = issue ?: tr(R.string.import_hint, wordCount),
            )
            Spacer(Modifier.height(10.dp))
            // This hint is always shown in import mode, whether or not the field has an error.
            Text(
                tr(R.string.import_app_hint),
                color = c.text,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                modifier = Modifier.fillMaxWidth().background(c.accentBg, RoundedCornerShape(12.dp)).padding(12.dp),
            )
            Spacer(Modifier.height(12.dp))
            // Shows the same count as the field helper, so it stays visible while an error message
            // has taken the helper's place.
            Text(
                "↨ " + tr(R.string.field_word_count, wordCount),
                color = c.sub,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** The Create / Import CHOICE, shown only on the very first run (no wallet on this device yet). */
@Composable
private fun OnboardingChoiceScreen(model: WalletViewModel) {
    val c = Tv.c
    // Choosing a path moves to Language, then the Language screen continues into the mnemonic step — so
    // the right segment state reaches the flow before the user ever sees the phrase entry.
    TvPage {
        // The app mark and name form a header row above the heading, spaced apart from the two
        // choices below.
        Spacer(Modifier.height(20.dp))
        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            BratevanMark(size = 26)
            Spacer(Modifier.width(10.dp))
            Text(tr(R.string.appname), fontSize = 15.sp, fontWeight = FontWeight.W600, color = c.text, letterSpacing = 1.8.sp)
        }
        H1(tr(R.string.onboarding_choice_heading), modifier = Modifier.padding(top = 28.dp))
        Lead(tr(R.string.onboarding_choice_lead))
        // The choices are stacked with fixed 12 dp gaps so the two rows keep an even spacing.
        Column(Modifier.padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Starts a fresh create flow through the view model; the resulting state change then
            // moves the crossfade to the next screen.
            SettingsNavRow(
                title = tr(R.string.create_title),
                sub = tr(R.string.onboarding_create_sub),
                icon = R.drawable.ic_plus,
                onClick = { model.startCreateFresh() },
                testTag = "onb_create",
            )
            // Starts a fresh import flow instead; the same state-driven path then leads to phrase
            // entry in import mode.
            SettingsNavRow(
                title = tr(R.string.i_have_phrase),
                sub = tr(R.string.onboarding_import_sub),
                icon = R.drawable.ic_copy,
                onClick = { model.startImportFresh() },
                testTag = "onb_import",
            )
        }
        Spacer(Modifier.height(24.dp))
        // The self-custody note closes the page in small faint text below both choices.
        Text(
            tr(R.string.onboarding_self_custody),
            color = c.faint,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
