package com.bratevan.wallet.wallet

/** What a wallet id holds in [WalletSecrets]: a BIP-39 phrase (many accounts) or one raw private key. */
enum class WalletKind { MNEMONIC, PRIVATE_KEY }
