package com.bratevan.wallet.ui

import androidx.compose.ui.graphics.Color
import java.security.MessageDigest

/**
 * Deterministic avatars.
 *
 * The seed is SHA-256 of the lowercased text, so letter case does not
 * change the face. Every avatar style derives positions and colors by
 * indexing the digest bytes; there is no random source.
 */
object Avatars {
    /** Colors the avatar styles pick from. */
    internal val palette: List<Color> = listOf(
        Color(0xFF027AFF), // blue
        Color(0xFF00A67E), // green
        Color(0xFFFFB020), // amber
        Color(0xFFFF6B5C), // coral
        Color(0xFF6E56CF), // violet
        Color(0xFF00A3C4), // cyan
        Color(0xFFF26BA8), // pink
        Color(0xFF1F2A44), // navy
        Color(0xFF7CC444), // lime
        Color(0xFFFF8A3D), // orange
    )

    /**
     * This must match the number of branches in Avatar's when: 0..4 plus else.
     */
    const val COUNT = 6

    /**
     * The result is always 32 bytes, which the avatar styles index into.
     */
    fun seed(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256")
            .digest(text.lowercase().toByteArray())

    /** Stable default look: last digest byte over the style count. */
    fun defaultStyle(text: String): Int =
        (seed(text)[31].toInt() and 0xFF) % COUNT
}
