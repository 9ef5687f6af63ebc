package com.bratevan.wallet.chain

import java.math.BigInteger

/** EVM-specific values fixed when a transfer is prepared and used when it is signed. */
data class EvmParams(
    val nonce: BigInteger,
    val gasPrice: BigInteger,     // node gas price ×1.1
    val gasLimit: BigInteger,     // estimate ×1.2 for contract calls, raw estimate for plain native transfers
    val callTo: String,           // USDT contract for USDT sends, else the recipient address
    val dataHex: String,          // transfer(to,amount) calldata; "" for native sends
)
