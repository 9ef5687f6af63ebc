package com.bratevan.wallet.wallet

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * BIP-39 phrases in Simplified Chinese. Wallet Core only knows the English list, so the words and
 * the checksum are handled here; the seed is then the usual PBKDF2 of the normalized phrase.
 */
object ChineseMnemonic {
    @Volatile private var words: List<String>? = null
    @Volatile private var index: Map<String, Int> = emptyMap()

    /** True once [load] has read the word list. */
    val available: Boolean get() = words != null

    /** Read the 2048-word list (UTF-8, one word per line); a list of another size throws. */
    fun load(bytes: ByteArray) {
        val list = String(bytes, Charsets.UTF_8).lines().map(String::trim).filter(String::isNotEmpty)
        require(list.size == 2048) { "bad word list" }
        index = list.withIndex().associate { it.value to it.index }
        words = list
    }

    /** A new 12-word phrase from 128 bits of entropy. */
    fun generate(): String = encode(ByteArray(16).also { SecureRandom().nextBytes(it) })

    /** Whether [input] contains Han characters. */
    fun looksChinese(input: String): Boolean =
        input.codePoints().anyMatch { Character.UnicodeScript.of(it) == Character.UnicodeScript.HAN }

    /** Spacing is ignored: every character is one word, joined by single spaces. */
    fun normalize(input: String): String =
        input.codePoints().filter { !Character.isWhitespace(it) && !Character.isSpaceChar(it) }
            .toArray().joinToString(" ") { String(Character.toChars(it)) }

    /** A normalized phrase of 12 to 24 listed words whose checksum is right. */
    fun isValid(mnemonic: String): Boolean {
        val w = mnemonic.split(" ")
        if (words == null || w.size !in setOf(12, 15, 18, 21, 24) || w.any { it !in index }) return false
        val bits = w.fold(BigInteger.ZERO) { acc, word -> acc.shiftLeft(11).add(BigInteger.valueOf(index.getValue(word).toLong())) }
        // 11 bits per word: the entropy is 4 bytes per 3 words, the checksum one bit per 3 words.
        val len = w.size * 4 / 3
        val entropy = bits.shiftRight(w.size / 3)
        return encode(ByteArray(len) { entropy.shiftRight(8 * (len - 1 - it)).toInt().toByte() }) == mnemonic
    }

    private fun encode(entropy: ByteArray): String {
        val list = words ?: error("word list not loaded")
        val cs = entropy.size / 4
        val check = (MessageDigest.getInstance("SHA-256").digest(entropy)[0].toInt() and 0xff) shr (8 - cs)
        val bits = BigInteger(1, entropy).shiftLeft(cs).add(BigInteger.valueOf(check.toLong()))
        return ((entropy.size * 8 + cs) / 11 - 1 downTo 0).joinToString(" ") { list[bits.shiftRight(11 * it).toInt() and 0x7ff] }
    }
}
