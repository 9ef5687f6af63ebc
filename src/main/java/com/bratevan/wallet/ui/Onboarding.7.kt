package com.bratevan.wallet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv
import kotlin.text.take
import kotlin.text.takeLast

// ── created ────────────────────────────────────────────────────────────
@Composable
fun CreatedScreen(vm: WalletViewModel, s: Screen.Created) {
    val c = Tv.c
    // Entering the wallet hands over the same addresses listed here.
    TvPage(
        footer = {
            TvButton(
                label = tr(R.string.created_enter),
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
                    // The icon has no description because the text beside it names the token
                    // standard.
                    Image(
                        painter = painterResource(id = tokenIconFor(a.chain.id)),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp).clip(CircleShape),
                    )
                    Spacer(Modifier.width(12.dp))
                    // The fixed 64dp width puts every address at the same x position, whatever the
                    // length of each token standard label.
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
                // A divider is drawn after every row, the last one included.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.line))
            }
        },
    )
}

// Shortens long addresses to the first 6 and last 4 characters.
fun shortAddr(a: String): String {
    // Only addresses longer than 14 characters are cut, and the result is always 11 characters (6
    // + ellipsis + 4), so an 11 to 14 character address is shown whole. For example, a
    // 42-character address becomes 11 characters. Counts are UTF-16 chars, not code points.
    return if (a.length > 14) {
        a.take(6) + "…" + a.takeLast(4)
    } else a
}
