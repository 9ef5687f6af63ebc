package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.WalletSecrets

/** Import a single private key under [password] into the vault, returning the
 *  vault's resulting WalletSecrets and Int pair. */
suspend fun importPrivateKey(viewModel: WalletViewModel, key: String, password: String): Pair<WalletSecrets, Int> = viewModel.vault.appendPrivateKey(key, password)
