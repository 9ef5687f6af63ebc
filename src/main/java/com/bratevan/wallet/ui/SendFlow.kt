package com.bratevan.wallet.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.Codec
import com.bratevan.wallet.ui.theme.Tv
import java.math.BigInteger

/**
 * Converts with Codec.formatUnits using dec, then groups thousands on that result.
 */
internal fun fmt(v: BigInteger, dec: Int): String = Codec.groupThousands(Codec.formatUnits(v, dec))

@Composable
fun ReceiveScreen(vm: WalletViewModel, s: Screen.Receive) {
    val c = Tv.c
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Keyed by the screen, so opening Receive again resets both the chosen network and the copied
    // flag. s.index must be a valid index into s.home.addresses, or the lookup on the next line
    // throws.
    var sel by remember(s) { mutableIntStateOf(s.index) }
    var copied by remember(s) { mutableStateOf(false) }
    val cur = s.home.addresses[sel]

    // Back returns to the home screen this page was opened from.
    val back = { vm.backHome(s.home) }
    BackHandler(onBack = back)

    // Keyed by chain, so switching the network tells the model to expect incoming funds there.
    LaunchedEffect(cur.chain.id) { vm.expectIncoming(cur.chain.id) }

    // Built from the current selection on every recomposition, so sharing always sends the address
    // of the network on screen.
    val shareText = tr(R.string.receive_share_text, cur.chain.networkName,
        cur.chain.tokenStandard, cur.address)
    val shareTitle = tr(R.string.receive_share_title)
    TvPage(
        top = { TopBar(onBack = back, title = tr(R.string.receive)) },
        stickyBottom = {
            // Primary copy action (wide) + secondary share (compact).
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Copies only the bare address. The label stays on "copied" until another network
                // is picked or the screen is reopened.
                TvButton(
                    label = tr(if (copied) R.string.copied else R.string.copy_address),
                    onClick = {
                        clipboard.setText(AnnotatedString(cur.address))
                        copied = true
                    },
                    modifier = Modifier.weight(2f).testTag("copy"),
                )
                TvButton(
                    label = tr(R.string.share),
                    onClick = {
                        ctx.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, shareText),
                                shareTitle,
                            )
                        )
                    },
                    modifier = Modifier.weight(1f),
                    kind = BtnKind.SECONDARY,
                )
            }
        },
    ) {
        Text(
            tr(R.string.receive_network), color = c.sub, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 8.dp, bottom = 10.dp),
        )
        val chains = s.home.addresses.indices.toList()
        // Options are indexes into s.home.addresses rather than chain objects, so the selected
        // value feeds straight back into sel.
        Segmented(
            options = chains,
            selected = sel,
            labelOf = { i -> s.home.addresses[i].chain.tokenStandard },
            onSelect = { i ->
                sel = i; copied = false
            },
            iconOf = { i -> tokenIconFor(s.home.addresses[i].chain.id) },
            tagPrefix = "net_",
        )

        Spacer(Modifier.height(26.dp))
        // QR card on a white background regardless of theme.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(212.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .padding(12.dp),
        ) {
            // Keyed by the address, so the bitmap is rebuilt only when the network changes, not
            // when the copied label toggles.
            val qr = remember(cur.address) {
                qrBitmap(cur.address)
            }
            Image(
                bitmap = qr,
                contentDescription = tr(R.string.receive_qr),
                modifier = Modifier.fillMaxWidth().height(188.dp),
            )
        }

        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The token icon is always USDT, and only the network badge follows the selected
            // chain.
            TokenIcon(R.drawable.token_usdt, tokenIconFor(cur.chain.id), 22.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                "USDT · ${cur.chain.tokenStandard}",
                color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(6.dp))
            Text(cur.chain.networkName, color = c.sub, fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))
        Text(
            cur.address,
            color = c.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 25.sp,
            style = ltrText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .testTag("address"),
        )

        Spacer(Modifier.height(20.dp))
        // Only the exact "TRC20" standard gets the Tron warning. Every other standard falls
        // through to the EVM warning, which names the network and standard.
        StatusLine(
            R.drawable.ic_alert,
            if (cur.chain.tokenStandard == "TRC20")
                tr(R.string.receive_warn_tron)
            else
                tr(R.string.receive_warn_evm, cur.chain.networkName, cur.chain.tokenStandard),
            color = c.warn,
        )
    }
}
