package com.bratevan.wallet.ui.theme

import com.bratevan.wallet.R

/** The chosen appearance, saved by name; [label] is its string resource. */
enum class ThemeMode(val label: Int) {
    SYSTEM(R.string.theme_system),
    LIGHT(R.string.theme_light),
    DARK(R.string.theme_dark),
}
