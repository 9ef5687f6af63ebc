package com.bratevan.wallet.ui

/** The four looks of [TvButton]. */
enum class BtnKind { PRIMARY, SECONDARY, TEXT, DANGER }
