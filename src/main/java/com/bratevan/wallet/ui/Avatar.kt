/*
 * Draws a deterministic circular avatar on a Compose Canvas: the text is hashed once, a style
 * number is wrapped into 0..5, three colors are picked from the digest, and one of six DrawScope
 * routines paints the picture. Each routine reads digest bytes by fixed index through u and
 * measures only size.width, treating the canvas as square.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp

/**
 * Draw the avatar for [seedText] in the given [style] (or its default style) at [size].
 * Every style is vector geometry derived from the same seed bytes (see [Avatars]).
 */
@Composable
fun Avatar(
    seedText: String,
    style: Int?,
    size: Dp,
    modifier: Modifier = Modifier
) {
    // Hashes again only when seedText changes.
    val seed = remember(seedText) { Avatars.seed(seedText) }
    // Adding COUNT before the second modulo keeps negative styles in range: style -1 becomes -1,
    // then 5, which is mosaic.
    val which = ((style ?: Avatars.defaultStyle(seedText)) % Avatars.COUNT + Avatars.COUNT) % Avatars.COUNT
    Canvas(modifier.size(size).clip(CircleShape)) {
        val colors = pickColors(seed)
        when (which) {
            0 -> pixel(seed, colors)
            1 -> tiles(seed, colors)
            2 -> rings(seed, colors)
            3 -> orbit(seed, colors)
            4 -> stripes(seed, colors)
            else -> mosaic(seed, colors)
        }
    }
}

/** Three distinct palette colors, probed deterministically from the seed. */
private fun pickColors(seed: ByteArray): List<Color> {
    val palette = Avatars.palette
    val picked = mutableListOf<Color>()
    var i = 0
    while (picked.size < 3) {
        // A byte of 47 selects palette index 47 % 10 = 7; colors already picked are skipped.
        val c = palette[seed.u(i) % palette.size]
        if (c !in picked) picked += c
        // After 64 probes, each further pass also appends palette[picked.size], so the list
        // reaches three entries and the loop ends.
        if (++i > 64) picked += palette[picked.size] // guard against probing forever
    }
    return picked
}

/**
 * Reads the byte as unsigned 0..255 and wraps the index by the array length.
 */
private fun ByteArray.u(i: Int): Int = this[i % size].toInt() and 0xFF

/** Identicon: 5x5 mirrored grid in one ink on a lightly tinted background. */
private fun DrawScope.pixel(seed: ByteArray, colors: List<Color>) {
    val ink = colors[0]
    drawRect(Color.White)
    drawRect(ink.copy(alpha = 0.14f))
    val pad = size.width * 0.18f
    val cell = (size.width - 2 * pad) / 5f
    // col sets the vertical position and row the horizontal one; bytes 3..17 seed three columns,
    // and an odd byte fills the cell.
    for (col in 0 until 5) for (row in 0 until 3) {
        if (seed.u(3 + col * 3 + row) % 2 == 0) continue
        // Mirrors each cell onto 4 - row; distinct keeps the middle column (row 2) from being
        // drawn twice.
        for (c in listOf(row, 4 - row).distinct()) {
            // The half-unit overlap keeps adjacent filled cells from showing a seam.
            drawRect(
                ink,
                topLeft = Offset(pad + c * cell, pad + col * cell),
                size = Size(cell + 0.5f, cell + 0.5f)
            )
        }
    }
}

/** 2x2 quadrants, each with a seeded base color and a seeded shape on top. */
private fun DrawScope.tiles(seed: ByteArray, colors: List<Color>) {
    val h = size.width / 2f
    // q % 2 picks the column and q / 2 the row, so 0 is top-left and 3 is bottom-right.
    repeat(4) { q ->
        val x = (q % 2) * h
        val y = (q / 2) * h
        val base = colors[seed.u(4 + q) % 3]
        // Adding 1 or 2 before the modulo keeps this index different from the base index.
        val second = colors[(seed.u(4 + q) + 1 + seed.u(8 + q) % 2) % 3]
        drawRect(base, topLeft = Offset(x, y), size = Size(h + 0.5f, h + 0.5f))
        when (seed.u(12 + q) % 4) {
            0 -> {
                // quarter disc centered on a seeded corner of the quadrant
                val k = seed.u(16 + q) % 4
                // k = 0..3 centers the disc on the top-left, top-right, bottom-right or
                // bottom-left corner; startAngle k*90, measured clockwise from 3 o'clock, sweeps
                // the quarter inside the quadrant, e.g. k = 1 sweeps 90..180.
                val cx = x + if (k == 1 || k == 2) h else 0f
                val cy = y + if (k >= 2) h else 0f
                drawArc(
                    second, startAngle = k * 90f, sweepAngle = 90f,
                    useCenter = true, topLeft = Offset(cx - h, cy - h), size = Size(2 * h, 2 * h)
                )
            }
            1 -> drawArc(
                second, startAngle = 90f * (seed.u(16 + q) % 4), sweepAngle = 180f,
                useCenter = true, topLeft = Offset(x, y), size = Size(h, h)
            )
            2 -> drawPath(Path().apply {
                val k = seed.u(16 + q) % 4
                // Each case is a right triangle covering half the quadrant.
                when (k) {
                    0 -> { moveTo(x, y); lineTo(x + h, y); lineTo(x, y + h) }
                    1 -> { moveTo(x, y); lineTo(x + h, y); lineTo(x + h, y + h) }
                    2 -> { moveTo(x + h, y); lineTo(x + h, y + h); lineTo(x, y + h) }
                    else -> { moveTo(x, y); lineTo(x + h, y + h); lineTo(x, y + h) }
                }
                close()
            }, second)
            else -> drawCircle(second, radius = h * 0.32f, center = Offset(x + h / 2, y + h / 2))
        }
    }
}

/** Concentric shifted discs: a bullseye at a seeded offset. */
private fun DrawScope.rings(seed: ByteArray, colors: List<Color>) {
    val s = size.width
    drawRect(colors[0])
    // The offset ranges over ±12.5% of the width; byte 255 gives +0.125s.
    val dx = (seed.u(5) / 255f - 0.5f) * s * 0.25f
    val dy = (seed.u(6) / 255f - 0.5f) * s * 0.25f
    val c = Offset(s / 2 + dx, s / 2 + dy)
    drawCircle(colors[1], radius = s * 0.42f, center = c)
    drawCircle(colors[0], radius = s * 0.30f, center = c)
    drawCircle(colors[2], radius = s * 0.20f, center = Offset(c.x - dx * 0.6f, c.y - dy * 0.6f))
    // Subtracting the full offset puts the white dot exactly at the canvas center.
    drawCircle(Color.White, radius = s * 0.08f, center = Offset(c.x - dx, c.y - dy))
}

/** Flat sky/ground horizon, rotated by a seeded number of quarter-turns, with a moon. */
private fun DrawScope.orbit(seed: ByteArray, colors: List<Color>) {
    val s = size.width
    drawRect(colors[0])
    // Turns of 0, 90, 180 or 270 degrees about the canvas center.
    val turn = (seed.u(7) % 4) * 90f
    rotate(turn) {
        // Ground fills the lower 38%; the moon's center x runs from 0.35s to 0.55s with byte 8.
        drawRect(colors[2], topLeft = Offset(0f, s * 0.62f), size = Size(s, s * 0.38f))
        drawCircle(
            colors[1],
            radius = s * 0.30f,
            center = Offset(s * (0.35f + 0.2f * (seed.u(8) / 255f)), s * 0.48f)
        )
        drawCircle(Color.White, radius = s * 0.11f, center = Offset(s * 0.72f, s * 0.26f))
    }
}

/** Parallel bands in a seeded angle, cycling three palette colors. */
private fun DrawScope.stripes(seed: ByteArray, colors: List<Color>) {
    val s = size.width
    val angle = listOf(0f, 30f, 45f, 60f, 90f, 120f, 135f, 150f)[seed.u(9) % 8]
    rotate(angle) {
        // The bands reach at least 0.8s from the center on every side, so the circular clip of
        // radius 0.5s stays covered at any angle.
        val band = s * 1.6f / 5f
        for (i in 0 until 6) {
            drawRect(
                colors[i % 3],
                topLeft = Offset(-s * 0.3f, -s * 0.3f + i * band),
                size = Size(s * 1.6f, band + 0.5f)
            )
        }
    }
}

/** Triangulated patchwork: 9 cells split by seeded diagonals. */
private fun DrawScope.mosaic(seed: ByteArray, colors: List<Color>) {
    val cell = size.width / 3f
    for (i in 0 until 9) {
        val x = (i % 3) * cell
        val y = (i / 3) * cell
        val base = colors[seed.u(10 + i) % 3]
        // One index past base, so the triangle never shares the base index.
        val flip = colors[(seed.u(10 + i) + 1) % 3]
        drawRect(base, topLeft = Offset(x, y), size = Size(cell + 0.5f, cell + 0.5f))
        drawPath(Path().apply {
            // An even byte fills the upper-left half and an odd byte the upper-right half.
            if (seed.u(20 + i) % 2 == 0) {
                moveTo(x, y); lineTo(x + cell + 0.5f, y); lineTo(x, y + cell + 0.5f)
            } else {
                moveTo(x + cell + 0.5f, y); lineTo(x + cell + 0.5f, y + cell + 0.5f); lineTo(x, y)
            }
            close()
        }, flip)
    }
}
