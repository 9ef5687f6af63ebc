/*
 * Reports whether the vault exists; loadScreen calls it off the main thread.
 */
package com.bratevan.wallet.ui

internal fun WalletViewModel.vaultExists(): Boolean = vault.exists()
