package com.bratevan.wallet.wallet

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The app-lock password store. Holds **no seed and no signing key** — just a
 * PBKDF2-SHA256 hash of the user's password and an optional biometric switch.
 */
class AppLock(context: Context) {
    private val prefs = context.getSharedPreferences("app_lock", Context.MODE_PRIVATE)

    fun hasPassword(): Boolean = prefs.contains("hash")

    /** Store a salted PBKDF2 hash of [pw] (the password). */
    fun setPassword(pw: String) {
        // A new 16-byte salt on every call means the same password gives a different stored hash
        // each time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs.edit()
            .putString("salt", salt.toBase64())
            .putString("hash", derive(pw, salt).toBase64())
            // A fresh password clears any prior lockout.
            .putInt("fails", 0)
            .putLong("lockedUntil", 0L)
            .apply()
    }

    /** ms left of the current wrong-guess cooldown (0 = not cooling down). */
    fun cooldownLeft(): Long =
        (prefs.getLong("lockedUntil", 0L) - System.currentTimeMillis()).coerceAtLeast(0L)

    /** Wrong guesses left before the next 30s cooldown. */
    fun attemptsLeft(): Int = MAX_ATTEMPTS - prefs.getInt("fails", 0)

    /**
     * Verify a candidate password. Returns false both for a wrong password and
     * while a lockout cooldown is active. A wrong guess counts toward the lockout
     * ([MAX_ATTEMPTS] in a row ⇒ a [COOLDOWN_MS] cooldown).
     */
    fun verify(pw: String): Boolean {
        // During a cooldown this returns before hashing, so guesses made then are not counted.
        if (cooldownLeft() > 0L) return false
        // With no stored salt or hash, this returns false without counting a failure.
        val salt = prefs.getString("salt", null)?.fromBase64() ?: return false
        val expected = prefs.getString("hash", null)?.fromBase64() ?: return false
        // isEqual does not stop at the first differing byte, so timing reveals nothing about the
        // hash prefix.
        val ok = MessageDigest.isEqual(derive(pw, salt), expected)
        if (ok) {
            prefs.edit().putInt("fails", 0).apply()
        } else {
            val fails = prefs.getInt("fails", 0) + 1
            val e = prefs.edit()
            // The fifth miss in a row resets the count to 0 and starts the cooldown. After 30s the
            // user gets another 5 attempts.
            if (fails >= MAX_ATTEMPTS) {
                e.putInt("fails", 0).putLong("lockedUntil", System.currentTimeMillis() + COOLDOWN_MS)
            } else {
                e.putInt("fails", fails)
            }
            e.apply()
        }
        return ok
    }

    /** Whether biometric unlock is enabled (default off). */
    var biometricEnabled: Boolean
        get() = prefs.getBoolean("bio", false)
        set(v) {
            prefs.edit().putBoolean("bio", v).apply()
        }

    /** Wipe the stored password hash, lockout state and biometric switch. */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun derive(pw: String, salt: ByteArray): ByteArray {
        // 256 is the key length in bits, so the hash is 32 bytes.
        val spec = PBEKeySpec(pw.toCharArray(), salt, ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // This wipes the spec's copy of the password chars even when derivation throws.
            spec.clearPassword()
        }
    }

    /**
     * NO_WRAP keeps the string on one line. fromBase64 must decode with the same flag.
     */
    private fun ByteArray.toBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)
    private fun String.fromBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

    companion object {
        /** Minimum password length. */
        const val MIN_LENGTH = 8

        /** PBKDF2 iteration count for the app-lock secret derivation. */
        private const val ITERATIONS = 120_000

        /** Wrong guesses in a row before a cooldown kicks in. */
        const val MAX_ATTEMPTS = 5

        /** Length of the lockout cooldown (ms). */
        const val COOLDOWN_MS = 30_000L
    }
}
