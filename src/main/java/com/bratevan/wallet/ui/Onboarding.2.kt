package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv

/** The terms acceptance line: the terms and privacy parts are bold, colored
 *  links that open the matching legal page. The `\u0001` and `\u0002` marks
 *  in the row text tell where each link goes. */
@Composable
fun TermsLine(model: WalletViewModel) {
    val c = Tv.c
    val terms = tr(R.string.legal_terms)
    val privacy = tr(R.string.legal_privacy)
    // The marks go in as format arguments so each translation decides where the links fall. For
    // example, "Accept %1$s and %2$s." splits into "Accept ", " and ", ".".
    val rowText = tr(R.string.welcome_terms, "\u0001", "\u0002")
    val linkStyle = TextLinkStyles(style = SpanStyle(color = c.link, fontWeight = FontWeight.Bold))
    val acceptLine =
        buildAnnotatedString {
            // Links go by the order of the marks, not by which mark it is. The first gap always
            // gets terms and the second gets privacy. A missing mark drops the privacy link, and
            // the last part never gets one.
            rowText.split('\u0001', '\u0002').forEachIndexed { i, part ->
                append(part)
                when (i) {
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
