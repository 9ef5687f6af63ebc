package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.WalletSecrets

/** Append a mnemonic under [password] to the vault, returning the vault's
 *  resulting WalletSecrets and Int pair. */
suspend fun appendWalletSecrets(viewModel: WalletViewModel, mnemonic: String, password: String): Pair<WalletSecrets, Int> = viewModel.vault.appendWallet(mnemonic, password)
