/*
 * Shows a legal document read from a bundled Markdown asset, picked by the screen's doc name and
 * the device language, as styled Compose text. The file is read once per doc and language pair and
 * kept across recompositions. Both the system back gesture and the top bar arrow go to the screen
 * stored in s.back. Each line becomes a heading, bullet row, spacer or paragraph.
 */
package com.bratevan.wallet.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv

import java.util.Locale

@Composable
fun LegalScreen(vm: WalletViewModel, s: Screen.Legal) {
    val c = Tv.c
    val ctx = LocalContext.current
    // Only a "zh" device language picks Chinese, so any other locale, such as French, gets the
    // English file.
    val lang = if (Locale.getDefault().language == "zh") "zh" else "en"
    val body = remember(s.doc, lang) {
        runCatching {
            // For doc "terms" on a Chinese device this opens legal/terms.zh.md; a missing or
            // unreadable file yields an empty body, leaving only the spacers on the page.
            ctx.assets.open("legal/${s.doc}.${lang}.md").bufferedReader().use { it.readText() }
        }.getOrDefault("")
    }
    val back = { vm.goTo(s.back) }
    BackHandler(onBack = back)
    // Any doc value other than "terms" gets the privacy title.
    TvPage(header = { TopBar(onBack = back, title = tr(if (s.doc == "terms") R.string.legal_terms else R.string.legal_privacy)) }) {
        Spacer(Modifier.height(4.dp))
        // Very small markdown renderer: #/## headings, - bullets, paragraphs.
        for (raw in body.lines()) {
            // Only trailing whitespace is cut, so an indented "- item" keeps its leading spaces
            // and shows as a plain paragraph.
            val line = raw.trimEnd()
            when {
                // "## x" does not match "# ", so the branch order is safe; "### x" matches neither
                // heading and renders as a paragraph with its hashes.
                line.startsWith("# ") -> Text(
                    line.removePrefix("# "), color = c.text, fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold, lineHeight = 32.sp,
                    modifier = Modifier.padding(top = 8.dp, bottom = 8.dp).testTag("legal_title"),
                )
                line.startsWith("## ") -> Text(
                    line.removePrefix("## "), color = c.text, fontSize = 17.sp,
                    fontWeight = FontWeight.Bold, lineHeight = 24.sp,
                    modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
                )
                line.startsWith("- ") -> Row(
                    modifier = Modifier.padding(bottom = 6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("•", color = c.sub, fontSize = 14.sp, lineHeight = 22.sp)
                    Spacer(Modifier.width(8.dp))
                    Text(line.removePrefix("- "), color = c.text, fontSize = 14.sp, lineHeight = 22.sp)
                }
                // A blank line adds only a small gap rather than its own Text.
                line.isBlank() -> Spacer(Modifier.height(4.dp))
                else -> Text(line, color = c.text, fontSize = 14.sp, lineHeight = 22.sp,
                    modifier = Modifier.padding(bottom = 6.dp))
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
