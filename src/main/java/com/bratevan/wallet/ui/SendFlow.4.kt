package com.bratevan.wallet.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.ui.theme.Tv

@Composable
fun ConfirmScreen(vm: WalletViewModel, s: Screen.Confirm, auth: AuthGate) {
    val c = Tv.c
    val tx = s.tx
    val chain = tx.chain
    // USDT amounts use the chain's `usdtDecimals` and native sends use `nativeDecimals`. The same
    // `decimals` feeds the headline, so a mismatch would misscale every amount shown.
    val decimals = if (tx.kind == TxKind.USDT) chain.usdtDecimals else chain.nativeDecimals
    val symbol = if (tx.kind == TxKind.USDT) "USDT" else chain.nativeSymbol
    // Keyed on `vm` and `s`, so system back and the top-bar arrow share one lambda. Both return
    // through `backToSend(s)`.
    val backTo: () -> Unit = remember(vm, s) { { vm.backToSend(s) } }
    BackHandler(onBack = backTo)
    // The auth prompt repeats the same formatted amount and symbol as the headline.
    val authPrompt = tr(R.string.confirm_auth, fmt(tx.amount, decimals), symbol)
    TvPage(
        { TopBar(backTo, tr(R.string.confirm_send)) },
        {
            FlowButton(vm, c, s, auth, authPrompt)
        },
    ) {
        // 중복 전송: 블로킹 확인 없이 경고 줄만 보인다.
        if (s.duplicate) {
            Spacer(Modifier.height(12.dp))
            StatusLine(R.drawable.ic_alert, tr(R.string.confirm_duplicate_warn), c.warn, Modifier.testTag("dup_warn"))
        }
        Spacer(Modifier.height(20.dp))
        // 대표: 큰 센터 아이콘 + 금액
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            TokenIcon(if (tx.kind == TxKind.USDT) R.drawable.token_usdt else tokenIconFor(chain.id), null, 48.dp)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(fmt(tx.amount, decimals), Modifier.testTag("confirm_amount"), color = c.text, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-1).sp)
                Spacer(Modifier.width(8.dp))
                Text(symbol, Modifier.padding(bottom = 7.dp), color = c.sub, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(26.dp))
        DetailRow(tr(R.string.network)) {
            networkRowContent(chain, c)
        }
        Column(Modifier.fillMaxWidth().padding(vertical = 14.dp)) {
            Text(tr(R.string.confirm_check_address), color = c.sub, fontSize = 14.sp)
            Spacer(Modifier.height(6.dp))
            val to = tx.to
            val addrText = buildAnnotatedString {
                // Shown only when the address has more than 12 characters, so the first five and
                // last five never overlap and the middle has at least 3. For example, a
                // 13-character address splits 5 + 3 + 5. Shorter addresses are shown whole.
                if (to.length > 12) {
                    withStyle(SpanStyle(color = c.link, fontWeight = FontWeight.ExtraBold)) { append(to.take(5)) }
                    append(to.substring(5, to.length - 5))
                    withStyle(SpanStyle(color = c.link, fontWeight = FontWeight.ExtraBold)) { append(to.takeLast(5)) }
                } else append(to)
            }
            Text(addrText, color = c.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp, style = LtrText)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
        DetailRow(tr(R.string.network_fee)) {
            feeRowContent(tx, chain, c)
        }
        // 거래 참고 문구는 행 없이 줄글로.
        tx.notes.forEach {
            Text(it, Modifier.padding(top = 6.dp),
                color = c.sub, fontSize = 12.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(14.dp))
        // 수신자 신뢰 라인 — 해당하는 상태 하나만 표시
        val info = s.recipient
        val ownDest = info?.ownAccount
        val lookAlike = info?.lookAlikeOf
        // Branch order sets priority. A look-alike warning wins even when the address is also one
        // of the user's accounts or was used before.
        when {
            lookAlike != null -> StatusLine(R.drawable.ic_alert, tr(R.string.confirm_lookalike), c.bad, Modifier.testTag("confirm_lookalike"))
            ownDest != null -> StatusLine(R.drawable.ic_check, tr(R.string.addr_own_account, vm.accountName(ownDest)), c.ok)
            // A null `info`, or a `usedCount` of 0, falls through to the first-send hint.
            info != null && info.usedCount > 0 -> StatusLine(R.drawable.ic_check, tr(R.string.addr_used_before, info.usedCount), c.ok)
            // 주의 계열이 아닐 때만 "처음 보내는 주소" 안내를 노출(본인 주소면 위 분기에서 이미 가려짐)
            else -> StatusLine(R.drawable.ic_alert, tr(R.string.confirm_first_hint), c.warn, Modifier.testTag("confirm_first"))
        }
    }
}
