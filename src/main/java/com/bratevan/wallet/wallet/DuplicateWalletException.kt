package com.bratevan.wallet.wallet

/** The wallet being imported is already in the vault. */
class DuplicateWalletException : Exception("wallet already imported")
