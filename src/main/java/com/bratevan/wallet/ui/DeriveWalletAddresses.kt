package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.ChainAddress
import com.bratevan.wallet.wallet.WalletService

/** Derived addresses of [mnemonic]. */
suspend fun deriveWalletAddresses(mnemonic: String): List<ChainAddress> = WalletService.deriveAddresses(mnemonic)
