package com.bratevan.wallet.wallet

import javax.crypto.Cipher

/**
 * What Unlock yields.
 * - Bio carries the [cipher] unlocked by biometric authentication.
 * - Password carries the plaintext app-lock password.
 */
sealed interface Credential {
    /**
     * Carries the password as typed; nothing here hashes it.
     */
    class Password(val value: String) : Credential
    class Bio(val cipher: Cipher) : Credential
}
