package com.bratevan.wallet.ui

import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Lang
import com.bratevan.wallet.ui.theme.Tv
import com.bratevan.wallet.wallet.ChineseMnemonic

/** Pre-wallet intro page: every safety item must be ticked before the words can be shown. */
@Composable
fun CreateIntroScreen(vm: WalletViewModel) {
    val c = Tv.c
    val items = listOf(tr(R.string.intro_item1), tr(R.string.intro_item2), tr(R.string.intro_item3))
    // Holds one flag per entry in items, so adding an item without adding a flag here makes
    // checked[i] throw. Held with remember rather than rememberSaveable, so ticks are lost if the
    // activity is recreated.
    val checked = remember { mutableStateListOf(false, false, false) }
    // Read so a configuration change recomposes this screen.
    LocalConfiguration.current
    // Uses the device's system locale rather than the app's resources, so the word-language offer
    // follows the system setting.
    val locale = Resources.getSystem().configuration.locales[0]
    // Chinese mnemonic words are offered and preselected when the system prefers Simplified Chinese.
    val offerZh = Lang.isSimplifiedChinese(locale) && ChineseMnemonic.available
    // Keyed on offerZh, so it runs on first show and whenever the offer flips. It forces English
    // when Chinese is not offered, and a manual choice survives recompositions until the key
    // changes.
    LaunchedEffect(offerZh) { vm.chooseMnemonicLanguage(offerZh) }
    // System back returns to the welcome page.
    BackHandler(onBack = vm::backToWelcome)
    TvPage(
        top = { TopBar(onBack = { vm.backToWelcome() }, step = 1) },
        bottom = {
            if (checked.any { !it }) {
                // The hint stays visible while any item is unticked, matching the disabled button
                // below.
                Text(
                    tr(R.string.intro_check_all), color = c.sub, fontSize = 13.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
                )
            }
            TvButton(
                tr(R.string.intro_show),
                enabled = checked.all { it },
                onClick = vm::continueToWords,
                modifier = Modifier.fillMaxWidth(),
            )
            TermsLine(vm)
        },
    ) {
        Box(
            Modifier.padding(top = 12.dp).size(56.dp).clip(RoundedCornerShape(16.dp)).background(c.card),
            contentAlignment = Alignment.Center,
        ) {
            // Decorative icon, so no content description is given.
            Icon(painterResource(R.drawable.ic_shield), null, Modifier.size(28.dp), tint = c.text)
        }
        H1(tr(R.string.intro_title))
        Lead(tr(R.string.intro_lead))
        if (offerZh) {
            Spacer(Modifier.height(16.dp))
            Text(tr(R.string.mnemonic_lang), color = c.sub, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 8.dp))
            val zhLabel = tr(R.string.mnemonic_lang_zh)
            val enLabel = tr(R.string.mnemonic_lang_en)
            // true stands for Chinese words and false for English, matching vm.zhMnemonic.
            Segmented(
                options = listOf(true, false),
                selected = vm.zhMnemonic,
                label = { if (it) zhLabel else enLabel },
                onSelect = { vm.chooseMnemonicLanguage(it) },
                testTagPrefix = "mn_lang_",
            )
            // The Chinese-words note appears only while Chinese is selected.
            if (vm.zhMnemonic) {
                Spacer(Modifier.height(8.dp))
                Text(tr(R.string.mnemonic_zh_note), color = c.sub, fontSize = 12.sp, lineHeight = 18.sp,
                    modifier = Modifier.testTag("mn_zh_note"))
            }
        }
        Spacer(Modifier.height(20.dp))
        // Index i ties each row to its own flag in checked.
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
