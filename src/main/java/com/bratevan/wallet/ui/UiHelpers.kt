package com.bratevan.wallet.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.ChainAddress

/** Avatar seed of an account: its addresses, so every place draws the same avatar for it. */
fun avatarSeed(addrs: List<ChainAddress>?): String = addrs.orEmpty().joinToString(",") { it.address }

/** The receive QR for [text], black on white, 8 px per module so it stays sharp when scaled. */
fun qrBitmap(text: String): ImageBitmap {
    val m = ReceiveCard.qrMatrix(text)
    val scale = 8
    val w = m.width * scale
    val h = m.height * scale
    val px = IntArray(w * h) { i -> if (m[i % w / scale, i / w / scale]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/** The network as exchanges name it on mainnet, e.g. "TRON (TRC20)". */
fun exchangeNetworkName(chain: ChainAdapter): String = "${chain.networkName} (${chain.tokenStandard})"

/** A chain refusal is shown as it is; anything else gets the generic query failure text. */
fun describeError(e: Throwable): String = (e as? ChainException)?.message ?: Txt.t(R.string.err_query_failed)
