package com.bratevan.wallet.ui

/** Fetches `/prices` through the client. */
internal suspend fun WalletViewModel.refreshPricesFetch(): String = client.get("/prices")
