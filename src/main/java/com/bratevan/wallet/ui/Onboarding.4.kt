package com.bratevan.wallet.ui

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv

@Composable
fun BackupScreen(vm: WalletViewModel, s: Screen.ShowMnemonic) {
    val c = Tv.c
    // Hidden again whenever a different mnemonic is shown.
    var shown by remember(s) { mutableStateOf(false) }
    // System back calls startCreate, unlike the top-bar arrow, which calls goWelcome.
    BackHandler(onBack = vm::startCreate)
    TvPage(
        top = { TopBar(vm::goWelcome, step = 1) },
        bottom = { TvButton(tr(R.string.backup_done), { vm.proceedToVerify(s.words) }, Modifier.fillMaxWidth(), shown) },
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
                // Rows of three, numbered in order. A short last row still fills the full width
                // because each cell has weight 1f, so 13 words give a final cell three times as
                // wide as the others.
                s.words.chunked(3).forEachIndexed { row, rowWords ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        rowWords.forEachIndexed { col, w ->
                            val idx = row * 3 + col
                            Row(
                                Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(10.dp)).background(c.bg).padding(horizontal = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Fixed width keeps words aligned for both one- and two-digit
                                // numbers.
                                Text("${idx + 1}", color = c.sub, fontSize = 13.sp, modifier = Modifier.width(18.dp))
                                // Every hidden word gets the same placeholder, so the layout
                                // doesn't change on reveal. Single line with no wrap keeps each
                                // cell at 44dp.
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
            // Revealing is one-way: nothing here sets shown back to false except a new s.
            if (!shown) {
                // matchParentSize covers the grid without taking part in the Box's measurement, so
                // the card size comes only from the grid.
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
