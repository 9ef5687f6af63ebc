/*
 * Turns a scanned payment string into either a rejection or a list of payable network and asset
 * choices. Scheme, chain id and action are checked first, then the address from
 * AddressSafety.parseQr is checked against each supplied network with validAddress. The networks
 * left are filtered by scheme and chain id, and the token or value hints decide which transfer
 * kinds each one offers.
 */
package com.bratevan.wallet.chain

/** Parse scanned payment links and report what this wallet can do with them. */
object PaymentQr {
    data class Network(val id: String, val chainId: Long, val evm: Boolean, val usdt: String)
    data class Choice(val networkId: String, val kind: TxKind)
    sealed interface Result {
        data object Invalid : Result
        data object WrongNetwork : Result
        data object WrongToken : Result
        data class Payment(val address: String, val choices: List<Choice>) : Result
    }

    fun route(raw: String, networks: List<Network>, validAddress: (String, String) -> Boolean): Result {
        val text = raw.trim()
        if (text.isEmpty() || text.length > 4096) return Result.Invalid
        val scheme = text.substringBefore(':', "").lowercase()
        if (scheme.isNotEmpty() && scheme !in setOf("tron","ethereum","bnb","bsc","smartchain")) return Result.Invalid
        // Text without a scheme is used whole; for example "ethereum:pay-0xAb@56/transfer?x" gives
        // target "0xAb@56/transfer?x".
        val target = if (scheme.isEmpty()) text else text.substringAfter(':').removePrefix("//").removePrefix("pay-")
        val prefix = target.substringBefore('?')
        val segment = prefix.substringBefore('/')
        val action = prefix.substringAfter('/', "")
        if (action.isNotEmpty() && action != "transfer") return Result.Invalid
        val chainValue = segment.substringAfter('@', "")
        if (segment.count { it == '@' } > 1 || (segment.contains('@') && chainValue.isEmpty())) return Result.Invalid
        // A "0x" prefix is read as hex, so "0x38" and "56" both give 56.
        val chainId = if (chainValue.startsWith("0x", true)) chainValue.substring(2).toLongOrNull(16) else chainValue.toLongOrNull()
        if (segment.contains('@') && (chainId == null || chainId <= 0)) return Result.Invalid
        val parsed = AddressSafety.parseQr(text)
        val token = parsed.token
        if (action == "transfer" && token == null) return Result.Invalid
        val queryKeys = target.substringAfter('?', "").split('&').map { it.substringBefore('=') }
        // A second address key makes the link ambiguous, so it is rejected.
        if (queryKeys.count { it == "address" } > 1) return Result.Invalid
        val validNetworks = networks.filter { validAddress(it.id, parsed.address) }
        if (validNetworks.isEmpty()) return Result.Invalid
        val bscSchemes = setOf("bnb","bsc","smartchain")
        val matching = validNetworks.filter {
            when {
                scheme == "tron" -> !it.evm
                scheme in bscSchemes -> it.id == "bsc" && (chainId == null || it.chainId == chainId)
                // Without a chain id, the ethereum scheme keeps only the network with id
                // "ethereum", while a bare address keeps every valid network.
                chainId == null -> if (scheme == "ethereum") it.id == "ethereum" else true
                else -> it.evm && it.chainId == chainId
            }
        }
        if (matching.isEmpty()) return Result.WrongNetwork
        // A tron link that carries a chain id is refused even when a non-EVM network matched.
        if (scheme == "tron" && chainId != null) return Result.WrongNetwork
        // With no token, a "value" key offers only NATIVE; otherwise each network offers both USDT
        // and NATIVE.
        val choices = matching.flatMap { network ->
            when {
                // The token counts only if it equals the network's USDT contract, ignoring case,
                // and only on EVM networks.
                token != null && network.evm && token.equals(network.usdt, true) -> listOf(Choice(network.id, TxKind.USDT))
                token != null -> emptyList()
                "value" in queryKeys -> listOf(Choice(network.id, TxKind.NATIVE))
                else -> listOf(Choice(network.id, TxKind.USDT), Choice(network.id, TxKind.NATIVE))
            }
        }
        if (choices.isEmpty()) return Result.WrongToken
        return Result.Payment(parsed.address, choices)
    }
}
