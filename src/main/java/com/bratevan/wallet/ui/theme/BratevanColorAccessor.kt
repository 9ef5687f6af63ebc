package com.bratevan.wallet.ui.theme

import androidx.compose.runtime.Composable

/**
 * Shortcut to the active [BratevanColors]: a composable opens with `val c = Tv.c`
 * and reads c.bg / c.text / c.accent.
 */
object Tv {
    /**
     * Outside BratevanTheme this returns LightColors, the local's default.
     */
    val c: BratevanColors @Composable get() = LocalBratevan.current
}
