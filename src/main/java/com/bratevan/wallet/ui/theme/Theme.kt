/*
 * Defines light and dark Bratevan palettes and a theme composable that picks one from a ThemeMode.
 * The theme sets the system bar icons to match, maps a few palette colors into a Material color
 * scheme and provides the palette through LocalBratevan. Content inside the theme can read both
 * MaterialTheme colors and the palette. Outside the theme, LocalBratevan falls back to the light
 * palette.
 */
package com.bratevan.wallet.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Light palette, which is also the default LocalBratevan returns when no BratevanTheme encloses
 * the caller.
 */
val LightColors = BratevanColors(
    isDark = false,
    bg = Color(0xFFFFFFFF),
    card = Color(0xFFF5F7FA),
    text = Color(0xFF101820),
    sub = Color(0xFF6B7680),
    weak = Color(0xFFEDF2F7),
    accent = Color(0xFF027AFF),
    accentSoft = Color(0xFFEAF3FF),
    accentText = Color(0xFF0A5BC4),
    btn = Color(0xFF0A6BE8),
    btnText = Color.White,
    line = Color(0xFFEEF1F4),
    link = Color(0xFF0A6BE8),
    ok = Color(0xFF12805C),
    okSoft = Color(0xFFE8F5EF),
    warn = Color(0xFF9A5B00),
    warnSoft = Color(0xFFFFF6E5),
    bad = Color(0xFFD92D20),
    badSoft = Color(0xFFFDEDEC),
    dis = Color(0xFFEDF2F7),
    disText = Color(0xFFA3ACB5),
    track = Color(0xFFDDE3EA),
    pill = Color.White,
)

/**
 * Dark palette, chosen by BratevanTheme when the resolved mode is dark; it sets the same fields as
 * LightColors, so either can be provided in place of the other.
 */
val DarkColors = BratevanColors(
    isDark = true,
    bg = Color(0xFF080A0E),
    card = Color(0xFF161A20),
    text = Color.White,
    sub = Color(0xFFA1AAB5),
    weak = Color(0xFF20252D),
    accent = Color(0xFF2F8BFF),
    accentSoft = Color(0xFF0F2238),
    accentText = Color(0xFF8EC0FF),
    btn = Color(0xFF0A6BE8),
    btnText = Color.White,
    line = Color(0xFF1E232A),
    link = Color(0xFF5AA2FF),
    ok = Color(0xFF3DD39A),
    okSoft = Color(0xFF10241C),
    warn = Color(0xFFF5B544),
    warnSoft = Color(0xFF2A2112),
    bad = Color(0xFFFF6B5E),
    badSoft = Color(0xFF2B1513),
    dis = Color(0xFF1C2128),
    disText = Color(0xFF5D6670),
    track = Color(0xFF2A313A),
    pill = Color(0xFF2A313A),
)

/** The active Bratevan palette, provided by [BratevanTheme]. */
val LocalBratevan = staticCompositionLocalOf { LightColors }

@Composable
fun BratevanTheme(
    mode: ThemeMode,
    content: @Composable () -> Unit,
) {
    // SYSTEM re-reads the device setting on each composition, while LIGHT and DARK fix the result
    // regardless of it.
    val dark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val colors = if (dark) DarkColors else LightColors

    // Keep the status- and navigation-bar icons legible against whichever surface is showing.
    val view = LocalView.current
    // Edit mode is the layout preview, which has no real Activity window to adjust.
    if (!view.isInEditMode) {
        SideEffect {
            // If the view's context is not an Activity, such as a wrapped context, the bar update
            // is skipped silently.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val insets = WindowCompat.getInsetsController(window, view)
            // Light-appearance bars draw dark icons, so they are turned on only with the light
            // palette.
            insets.isAppearanceLightStatusBars = !dark
            insets.isAppearanceLightNavigationBars = !dark
        }
    }

    // Only these roles take Bratevan colors; every other Material role keeps the chosen scheme's
    // defaults.
    val scheme = if (dark) {
        darkColorScheme(
            primary = colors.accent,
            background = colors.bg,
            onBackground = colors.text,
            surface = colors.bg,
            onSurface = colors.text,
            error = colors.bad,
        )
    } else {
        lightColorScheme(
            primary = colors.accent,
            background = colors.bg,
            onBackground = colors.text,
            surface = colors.bg,
            onSurface = colors.text,
            error = colors.bad,
        )
    }

    // Material components read the scheme built above, while Bratevan code reads LocalBratevan;
    // both derive from the same dark flag.
    MaterialTheme(colorScheme = scheme) {
        // LocalBratevan is static, so a palette switch recomposes the whole content subtree, not only
        // readers.
        CompositionLocalProvider(LocalBratevan provides colors) {
            content()
        }
    }
}
