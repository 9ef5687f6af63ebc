package com.bratevan.wallet.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextPaint
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainAdapter
import java.io.File

/**
 * A fixed 1080×1620 receive card: a colored hero with the QR card and address dropped
 * straight in. All colors are fixed (brand colors + pure white), independent of the
 * app's theme. The address is the QR payload.
 */
object ReceiveCard {
    const val W = 1080
    const val H = 1620

    private const val SIDE = 72f
    private const val CARD_X = 56f
    private const val QR_BOX = 744
    private const val QR_PAD = 112f

    private const val INK = 0xFF0E1116.toInt() // the hero ink
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val BG = 0xFFEEF0F3.toInt() // page tone, below the hero
    private const val ADDR_MID = 0xFF5B6570.toInt()
    private const val FOOT = 0xFF8A949E.toInt()
    // Testnet variant colors.
    private const val TEST_A = 0xFF8A4B00.toInt()
    private const val TEST_B = 0xFF7A4300.toInt()
    private const val TEST_ACCENT = 0xFFFFB020.toInt()
    private const val TEST_BADGE_TEXT = 0xFF3A2000.toInt()
    private const val TEST_NOTE = 0xFFFFD48A.toInt()

    /** Two address lines; the head (6 chars on "0x" addresses, 4 elsewhere) and the last 4 chars are emphasized. */
    internal fun addressLines(address: String): List<List<Pair<String, Boolean>>> {
        val half = (address.length + 1) / 2
        val head = if (address.startsWith("0x")) 6 else 4
        val prefix = address.substring(0, half)
        val suffix = address.substring(half)
        val first = listOf(
            prefix.substring(0, minOf(head, prefix.length)) to true,
            prefix.substring(minOf(head, prefix.length)) to false,
        ).filter { it.first.isNotEmpty() }
        // Shorter suffixes become wholly strong. An empty address yields two empty lines, which
        // draw nothing.
        val start = maxOf(0, suffix.length - 4)
        val second = listOf(
            suffix.substring(0, start) to false,
            suffix.substring(start) to true,
        ).filter { it.first.isNotEmpty() }
        return listOf(first, second)
    }

    // Loads a bundled font, falling back to the system face if it can't be loaded.
    private fun font(ctx: Context, res: Int, fallback: Typeface): Typeface =
        runCatching { ctx.resources.getFont(res) }.getOrDefault(fallback)

    private fun paint(tf: Typeface, color: Int, size: Float): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = tf
            this.color = color
            textSize = size
        }

    /** A latin face + a CJK partner face: CJK-range codepoints draw in the partner,
     *  everything else in latin. */
    private class Mixed(val latin: TextPaint, val cjk: TextPaint) {
        private fun runs(s: String): List<Pair<String, TextPaint>> {
            val out = mutableListOf<Pair<String, TextPaint>>()
            val buf = StringBuilder()
            var last: TextPaint? = null
            for (ch in s) {
                // Chars are UTF-16 units, so both surrogate halves sit above 0x2E80 and a
                // supplementary codepoint stays whole inside one cjk run.
                val p = if (ch.code >= 0x2E80) cjk else latin
                if (p !== last && buf.isNotEmpty()) {
                    // Safe because a non-empty buffer means `last` was set on an earlier char.
                    out += buf.toString() to last!!
                    buf.clear()
                }
                last = p
                buf.append(ch)
            }
            if (buf.isNotEmpty()) out += buf.toString() to last!!
            return out
        }

        fun width(s: String): Float = runs(s).sumOf { (t, p) -> p.measureText(t).toDouble() }.toFloat()

        fun draw(c: Canvas, s: String, x: Float, y: Float): Float {
            var cx = x
            for ((t, p) in runs(s)) {
                c.drawText(t, cx, y, p)
                cx += p.measureText(t)
            }
            return cx
        }

        fun size(px: Float) {
            latin.textSize = px; cjk.textSize = px
        }

        fun color(v: Int) {
            latin.color = v; cjk.color = v
        }
    }

    private fun mixed(ctx: Context, weight: Int, color: Int, size: Float): Mixed {
        // Weights of 600 and above fall back to the bold system face.
        val fb = if (weight >= 600) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        val latin = when (weight) {
            400 -> R.font.card_latin_400
            500 -> R.font.card_latin_500
            600 -> R.font.card_latin_600
            else -> R.font.card_latin_700
        }
        // There is no 600 CJK face, so 600 uses 700.
        val cjk = when (weight) {
            400 -> R.font.card_cjk_400
            500 -> R.font.card_cjk_500
            else -> R.font.card_cjk_700
        }
        // For zh locales the cjk paint gets its own explicit font; otherwise it uses
        // the system fallback face.
        val isZh = ctx.resources.configuration.locales[0].language == "zh"
        return Mixed(
            paint(font(ctx, latin, fb), color, size),
            if (isZh) paint(font(ctx, cjk, fb), color, size) else paint(fb, color, size),
        )
    }

    /** Shrink to the budget instead of clipping. */
    private fun Mixed.fit(s: String, size: Float, max: Float) {
        this.size(size)
        val w = width(s)
        // Assumes width scales linearly with text size. It only ever shrinks, never grows past
        // `size`.
        if (w > max) this.size(size * max / w)
    }

    /** Draws a token icon, clipped to a circle, on a white disc. */
    private fun drawIcon(ctx: Context, c: Canvas, res: Int, x: Float, y: Float, size: Float) {
        c.drawOval(RectF(x, y, x + size, y + size), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WHITE })
        val src = BitmapFactory.decodeResource(ctx.resources, res) ?: return
        val inner = (size - 6f).toInt()
        val bm = Bitmap.createScaledBitmap(src, inner, inner, true)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        c.save()
        // The shader's origin is the canvas origin, so the canvas is translated rather than the
        // oval offset. Otherwise the bitmap would not line up with the disc. The 3 px inset leaves
        // a white ring: a 56 px disc holds a 50 px image.
        c.translate(x + 3f, y + 3f)
        c.drawOval(RectF(0f, 0f, inner.toFloat(), inner.toFloat()), p)
        c.restore()
    }

    /** No margin, EC "H" so the center logo stays decodable. */
    internal fun qrMatrix(content: String): BitMatrix =
        QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H),
        )

    fun render(ctx: Context, chain: ChainAdapter, address: String, testnet: Boolean): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(BG)

        val band = if (testnet) 352f else 330f
        val hero = band + 200f
        c.drawRect(0f, 0f, W.toFloat(), hero, Paint().apply { color = if (testnet) TEST_A else INK })
        if (testnet) {
            // Testnet warning band: a dense 45° stripe lattice over the whole hero,
            // gaps equal to the stripe width.
            c.save()
            c.clipRect(0f, 0f, W.toFloat(), hero)
            c.rotate(45f)
            val p = Paint().apply { color = TEST_B }
            // Three times the card width, so the rotated stripes still cover every corner of the
            // clipped hero. Stripes repeat every 56 px.
            val d = 3240f
            val stripe = 28f; val gap = 28f
            var x = -d
            while (x < d) {
                c.drawRect(x + gap, -d, x + gap + stripe, d, p)
                x += stripe + gap
            }
            c.restore()
        }

        // Wordmark, 42px tall, tinted white.
        val barH = 42f
        ContextCompat.getDrawable(ctx, R.drawable.logo_wordmark)?.mutate()?.let { d ->
            d.setTint(WHITE)
            // A zero or negative intrinsic height, as with sizeless drawables, falls back to a
            // fixed 156 px width instead of dividing by it.
            val dw = if (d.intrinsicHeight > 0) d.intrinsicWidth * barH.toInt() / d.intrinsicHeight else 156
            d.setBounds(72, 64, 72 + dw, 64 + barH.toInt())
            d.draw(c)
        }

        if (testnet) {
            val label = ctx.getString(R.string.receive_card_badge)
            val m = mixed(ctx, 700, TEST_BADGE_TEXT, 30f)
            // Set before `width` so the badge is measured with the spacing it is drawn with. Only
            // latin text gets the spacing.
            m.latin.letterSpacing = 0.06f
            val w = 40f + m.width(label)
            val badge = RectF(W - SIDE - w, 58f, W - SIDE, 114f)
            c.drawRoundRect(badge, 12f, 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = TEST_ACCENT })
            m.draw(c, label, badge.left + 20f, badge.top + 39f)
        }

        // Title on one line, shrunk to keep the side margins.
        val title = ctx.getString(if (testnet) R.string.receive_card_title_test else R.string.receive_card_title)
        val titleMix = mixed(ctx, 700, WHITE, 60f)
        titleMix.fit(title, 60f, W - 2 * SIDE)
        titleMix.draw(c, title, SIDE, 206f)

        drawIcon(ctx, c, R.drawable.token_usdt, SIDE, 230f, 56f)
        // Starting 39 px in, this icon overlaps the first by 17 px and covers it. It ends at 167,
        // 18 px before the row text at 185.
        drawIcon(ctx, c, tokenIconFor(chain.id), SIDE + 39f, 230f, 56f)
        val selection = "USDT · ${chain.nativeSymbol}"
        val network = if (testnet) "${chain.network.label} (${chain.tokenStandard})" else exchangeNetworkName(chain)
        // Hero row: the selection and the network read as one chip.
        val row = mixed(ctx, 600, WHITE, 36f)
        row.fit("$selection  |  $network", 36f, W - SIDE - 185f)
        var rx = 185f
        rx = row.draw(c, selection, rx, 271f)
        // Translucent white. The separator baseline sits 2 px above the text around it.
        row.color(0x73FFFFFF)
        rx = row.draw(c, "  |  ", rx, 269f)
        row.color(WHITE)
        row.draw(c, network, rx, 271f)

        if (testnet) {
            val note = ctx.getString(R.string.receive_card_test_note)
            mixed(ctx, 500, TEST_NOTE, 28f).also {
                it.fit(note, 28f, W - 2 * SIDE)
                it.draw(c, note, SIDE, 328f)
            }
        }

        // ── QR card: the matrix floats on a white card, the logo keeps a white plate
        //    around it, the address lives below — never on the matrix.
        val cardLeft = CARD_X
        val cardRight = W - CARD_X
        // The white card starts 200 px above the hero's bottom edge, so it overlaps the colored
        // band.
        val cardTop = band
        val qrTop = cardTop + QR_PAD
        val lblTop = qrTop + QR_BOX + 52f
        // 132 px holds the two 66 px address lines, then 104 px of padding. On mainnet that is
        // qrTop 442, lblTop 1238 and cardBottom 1474.
        val cardBottom = lblTop + 132f + 104f
        c.drawRoundRect(
            RectF(cardLeft, cardTop, cardRight, cardBottom), 48f, 48f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WHITE; setShadowLayer(20f, 0f, 12f, 0x1A0E1116) },
        )
        if (testnet) {
            // Thin rim in the testnet accent color.
            val rim = RectF(cardLeft + 3f, cardTop + 3f, cardRight - 3f, cardBottom - 3f)
            c.drawRoundRect(rim, 45f, 45f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 6f; color = TEST_ACCENT
            })
        }

        // With width and height 0 and no margin, the matrix has one cell per module, so `width` is
        // the module count.
        val matrix = qrMatrix(address)
        val mods = matrix.width
        // Integer division keeps every module a whole number of pixels; the leftover is split
        // around the square. For example, 41 modules give 18 px each and a 738 px square, inset 3
        // px inside the 744 box.
        val modPx = QR_BOX / mods
        val qrPx = modPx * mods
        val qrX = (W - qrPx) / 2f
        val qrY = qrTop + (QR_BOX - qrPx) / 2f
        val qrPaint = Paint().apply { color = INK }
        for (yy in 0 until mods) for (xx in 0 until mods) {
            if (matrix[xx, yy]) {
                c.drawRect(qrX + xx * modPx, qrY + yy * modPx, qrX + (xx + 1) * modPx, qrY + (yy + 1) * modPx, qrPaint)
            }
        }
        // White plate wider than the logo with rounded corners, so the logo never
        // touches dark modules. EC "H" tolerates the ~20% center.
        val logoPt = Math.round(qrPx * 0.20f).toFloat()
        val logoL = qrX + (qrPx - logoPt) / 2f
        val logoT = qrY + (qrPx - logoPt) / 2f
        // The plate reaches 0.6 module past the tile on each side.
        val plate = modPx * 0.6f
        c.drawRoundRect(
            RectF(logoL - plate, logoT - plate, logoL + logoPt + plate, logoT + logoPt + plate),
            logoPt * 0.26f, logoPt * 0.26f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WHITE },
        )
        c.drawRoundRect(
            RectF(logoL, logoT, logoL + logoPt, logoT + logoPt), logoPt * 0.22f, logoPt * 0.22f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (testnet) TEST_A else INK },
        )
        ContextCompat.getDrawable(ctx, R.drawable.logo_mark)?.mutate()?.let { d ->
            d.setTint(WHITE)
            val mw = logoPt * 0.52f
            val left = logoL + logoPt * 0.24f
            val top = logoT + logoPt * 0.25f
            // Height follows the mark's 262:239 aspect at 52% of the tile's width.
            d.setBounds(left.toInt(), top.toInt(), (left + mw).toInt(), (top + mw * 239f / 262f).toInt())
            d.draw(c)
        }

        // Address, two centered lines with the emphasized head and tail.
        val lineH = 66f
        val addrLatin = mixed(ctx, 700, INK, 50f).latin.apply { letterSpacing = 0.03f }
        val addrMid = mixed(ctx, 500, ADDR_MID, 50f).latin.apply { letterSpacing = 0.03f }
        var by = lblTop + 50f
        for (line in addressLines(address)) {
            val total = line.sumOf { (t, strong) -> (if (strong) addrLatin else addrMid).measureText(t).toDouble() }
            var bx = (W - total.toFloat()) / 2f
            for ((t, strong) in line) {
                val p = if (strong) addrLatin else addrMid
                c.drawText(t, bx, by, p)
                bx += p.measureText(t)
            }
            by += lineH
        }

        // The footer is centered in the gap below the card. On mainnet that is (1474 + 1620) / 2 =
        // 1547.
        val cy = (cardBottom + H) / 2f
        val footer = "cardapp.example · ${ctx.getString(R.string.receive_card_footer)}"
        val fm = mixed(ctx, 400, FOOT, 28f)
        // Mark width for a 28px height at the mark's 262:239 aspect.
        val markPt = 28f * 262f / 239f
        // The mark, a 14 px gap and the text are centered together as one group.
        var fx = (W - (markPt + 14f + fm.width(footer))) / 2f
        ContextCompat.getDrawable(ctx, R.drawable.logo_mark)?.mutate()?.let { d ->
            d.setTint(FOOT)
            d.setBounds(fx.toInt(), (cy - 14f).toInt(), (fx + markPt).toInt(), (cy + 14f).toInt())
            d.draw(c)
        }
        fx += markPt + 14f
        fm.draw(c, footer, fx, cy + 10f)

        return bmp
    }

    private fun fileName(chain: ChainAdapter, address: String): String =
        "BRATEVAN-${chain.tokenStandard}-${address.takeLast(6)}.png"

    /** Saves the card as a MediaStore entry under Pictures/BRATEVAN; returns false on any failure. */
    fun saveToGallery(ctx: Context, bmp: Bitmap, chain: ChainAdapter, address: String): Boolean {
        // RELATIVE_PATH and IS_PENDING need API 29, so older releases always report failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return runCatching {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName(chain, address))
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/BRATEVAN")
                // Keeps the entry hidden from other apps until the PNG is fully written. It is
                // cleared below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val resolver = ctx.contentResolver
            // These returns exit saveToGallery itself, since runCatching is inline.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            // An entry whose PNG isn't written in full is deleted, not left hidden in the gallery.
            val written = runCatching { resolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            if (written.getOrNull() != true) { resolver.delete(uri, null, null); return false }
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            true
        }.getOrDefault(false)
    }

    /** Share intent: the PNG goes out through the app's own FileProvider
     *  ("updates" authority, cacheDir/share) with the given text in EXTRA_TEXT; null on failure. */
    fun shareIntent(ctx: Context, bmp: Bitmap, chain: ChainAdapter, address: String, text: String): Intent? = runCatching {
        // The files here must be reachable through the provider, or getUriForFile throws and the
        // result is null.
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        // Only the latest share lives here — clear history so long-lived installs don't
        // accumulate one PNG per tap.
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, fileName(chain, address))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must match the app's FileProvider declaration.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", file)
        Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            // Grants the receiving app read access to this URI only.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }.getOrNull()
}
