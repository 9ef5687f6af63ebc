package com.bratevan.wallet.wallet

import kotlin.text.Regex

/** Import-a-private-key input shape. Pure, so the rule is unit-testable. This only decides whether
 *  the field should say "valid yet". */
internal object PrivateKeyInput {
    // The shape of a 32-byte key: exactly 64 lowercase hex digits.
    private val HEX = Regex("^[0-9a-f]{64}$")

    // secp256k1 curve order n. A key >= n is not a valid private key even though it is not zero.
    private const val SECP256K1_N = "fffffffffffffffffffffffffffffffebaaedce6af48a03bbfd25e8cd0364141"

    /** The canonical lowercase-hex form of [input] (trimmed, "0x" prefix dropped) once it is in
     *  range, else null. */
    fun normalize(input: String): String? {
        // Lowercasing before removePrefix means an uppercase "0X" is dropped too, and uppercase
        // hex digits pass HEX.
        val s = input.trim().lowercase().removePrefix("0x")
        if (!s.matches(HEX)) return null
        // Nonzero first, then the range. Both strings are 64 lowercase hex digits, so comparing
        // them as strings compares them as numbers.
        if (s.all { it == '0' }) return null
        // A key equal to n is rejected as well, so only 1 through n-1 are accepted.
        if (s >= SECP256K1_N) return null
        return s
    }

    /** True only when the shape is right AND the key is in range. */
    fun looksLike(input: String): Boolean = normalize(input) != null
}
