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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.USE_TESTNET
import com.bratevan.wallet.ui.theme.Tv
import com.bratevan.wallet.wallet.DerivationSelfCheck

/**
 * Any chainId other than "tron" or "ethereum", including unknown or empty ids, falls back to the
 * BNB icon.
 */
fun tokenIconFor(chainId: String): Int = when (chainId) {
    "tron" -> R.drawable.token_trx
    "ethereum" -> R.drawable.token_eth
    else -> R.drawable.token_bnb
}

/**
 * The self-check runs even on non-testnet builds, where its result is never shown.
 */
@Composable
fun WelcomeScreen(vm: WalletViewModel) {
    val c = Tv.c
    // Derivation self-test runs once on this screen.
    val result = remember { DerivationSelfCheck.run() }
    // safeDrawingPadding keeps the buttons and the self-check line clear of system bars and
    // cutouts.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .safeDrawingPadding(),
    ) {
        // weight(1f) gives this column all height left after the self-check text, pinning that
        // text to the bottom.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 0.9 / 0.7 / 1 spacer weights split free height; with 260dp spare that is 90, 70
            // and 100dp.
            Spacer(Modifier.weight(0.9f))
            Image(
                painter = painterResource(R.drawable.logo_wordmark),
                contentDescription = "Orrin Wallet",
                modifier = Modifier
                    .width(220.dp)
                    .height(59.dp),
                colorFilter = ColorFilter.tint(c.text),
            )
            // The 56dp minimum keeps the buttons apart from the logo on short screens, even when
            // the other spacers collapse.
            Spacer(Modifier.weight(0.7f).heightIn(min = 56.dp))
            // Create / import actions, capped in width for wide screens.
            Column(
                Modifier
                    .fillMaxWidth()
                    .widthIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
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
