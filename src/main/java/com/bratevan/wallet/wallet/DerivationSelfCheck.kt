package com.bratevan.wallet.wallet

/**
 * On-device known-answer test for the wallet's derivation code. This re-derives
 * the well-known test mnemonic's first two accounts on the device and compares
 * them to the expected addresses.
 */
object DerivationSelfCheck {

    /** Canonical BIP-39 test mnemonic; first two accounts' Tron/Ethereum/BSC addresses. */
    private const val TEST_MNEMONIC =
        "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"

    /**
     * Keys are account indices, and inner keys are chain ids. Ethereum and BSC expect the same
     * address.
     */
    val expected = mapOf(
        0 to mapOf("tron" to "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH",
                    "ethereum" to "0x9858EfFD232B4033E47d90003D41EC34EcaEda94",
                    "bsc" to "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"),
        1 to mapOf("tron" to "TSeJkUh4Qv67VNFwY8LaAxERygNdy6NQZK",
                    "ethereum" to "0x6Fac4D18c912343BF86fa7049364Dd4E424Ab9C0",
                    "bsc" to "0x6Fac4D18c912343BF86fa7049364Dd4E424Ab9C0"),
    )

    data class Result(val passed: Boolean, val lines: List<String>)

    /** Derive the test accounts and compare to [expected]. */
    fun run(): Result = try {
        // Only the indices listed in expected (0 and 1) are derived.
        val derived = WalletService.deriveAccounts(TEST_MNEMONIC, expected.keys.toList())
        var ok = true
        // Labels are 1-based, so index 0 prints as #1.
        val lines = derived.flatMap { (idx, entries) ->
            entries.map { ca ->
                val good = expected[idx]?.get(ca.chain.id) == ca.address
                // Failures don't stop the loop; every address still gets a line.
                ok = ok && good
                "${if (good) "✓" else "✗"} #${idx + 1} ${ca.chain.tokenStandard}  ${ca.address}"
            }
        }
        Result(ok, lines)
    } catch (t: Throwable) {
        // Any throw becomes one failing line with the exception type and message.
        Result(false, listOf("✗ ${t::class.java.simpleName}: ${t.message}"))
    }
}
