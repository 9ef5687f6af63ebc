package com.bratevan.wallet.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv

/**
 * Confirm that the seed was written down: show the slots in position order with the other words
 * masked and ask the user to fill the tested slots from the shuffled options. The answer is
 * checked only at submit, never by what this screen lets the user tap.
 */
@Composable
fun VerifyScreen(vm: WalletViewModel, s: Screen.VerifyMnemonic) {
    val c = Tv.c
    // picked[i] is the answer for s.positions[i]. Keying on s makes a new screen start empty.
    val picked = remember(s) { mutableStateListOf<String>() }
    var wrong by remember(s) { mutableStateOf(false) }
    // Only the tested words are offered. They are shuffled once per screen, so recomposition keeps
    // their order.
    val options = remember(s) { s.positions.map { s.words[it] }.shuffled() }
    val back = { vm.showNewMnemonic() }
    // System back leaves the same way as the regenerate button, through showNewMnemonic.
    BackHandler { back() }
    // Confirm needs every tested slot filled. After a failed submit it stays off until a pick
    // changes, since every add or removal clears wrong.
    TvPage(
        topBar = { TopBar(onBack = back, step = 2) },
        primary = {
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
            // Three slots per row, so twelve words give four rows of three.
            for (row in s.words.indices.chunked(3)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    for (pos in row) {
                        // Index within s.positions, or -1 for a word that is not tested.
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
                            val filled = picked.getOrNull(idx)
                            // The next slot to fill is the one whose index equals the pick count.
                            // Picks therefore fill slots in s.positions order, wherever those
                            // slots sit in the grid.
                            val active = idx == picked.size
                            val fg: Color
                            val bg: Color
                            val bd: Color
                            // A failed submit colours every tested slot as wrong, ahead of the
                            // filled and active styles.
                            when {
                                wrong -> { fg = c.bad; bg = c.badSoft; bd = c.bad }
                                filled != null -> { fg = c.accentText; bg = c.accentSoft; bd = Color.Transparent }
                                active -> { fg = c.text; bg = c.bg; bd = c.accent }
                                else -> { fg = c.sub; bg = c.bg; bd = c.weak }
                            }
                            val desc = if (filled != null) tr(R.string.verify_slot_filled, pos + 1, filled)
                            else tr(R.string.verify_slot_empty, pos + 1)
                            Row(
                                Modifier
                                    .weight(1f).height(44.dp).clip(sh).background(bg)
                                    .border(if (active || wrong) 2.dp else 1.5.dp, bd, sh)
                                    .clickable(role = Role.Button) {
                                        if (filled != null) {
                                            // Answers are positional, so clearing one slot also
                                            // drops every later pick. With 4 picks, tapping the
                                            // slot at index 1 leaves only picked[0].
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
                // Matched by text, so a word once picked greys out its option.
                val used = word in picked
                // The tap is off once all slots are filled, so picked never grows past
                // s.positions.size.
                Box(
                    Modifier
                        .weight(1f).height(48.dp).clip(RoundedCornerShape(12.dp))
                        .background(if (used) c.card else c.weak)
                        .clickable(enabled = !used && picked.size < s.positions.size, role = Role.Button) {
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
