package com.bratevan.wallet.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The app palette, read through [Tv.c]. The *Soft colours are the pale fills behind their
 * colour; dis/disText are disabled buttons, track the off switch, pill the selected segment.
 */
@Immutable
data class BratevanColors(
    val isDark: Boolean,
    val bg: Color,
    val card: Color,
    val text: Color,
    val sub: Color,
    val weak: Color,
    val accent: Color,
    val accentSoft: Color,
    val accentText: Color,
    val btn: Color,
    val btnText: Color,
    val line: Color,
    val link: Color,
    val ok: Color,
    val okSoft: Color,
    val warn: Color,
    val warnSoft: Color,
    val bad: Color,
    val badSoft: Color,
    val dis: Color,
    val disText: Color,
    val track: Color,
    val pill: Color,
)
