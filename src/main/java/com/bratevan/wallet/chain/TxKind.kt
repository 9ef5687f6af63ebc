package com.bratevan.wallet.chain

/** What a transfer moves. Stored by name in the sent log, so the names stay as they are. */
enum class TxKind { USDT, NATIVE }
