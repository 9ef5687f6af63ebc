package com.bratevan.wallet.ui

import androidx.biometric.BiometricPrompt

import javax.crypto.Cipher

/** Translates a BiometricPrompt result into success (with the cipher) or the fallback. */
internal class PromptCallback(
    private val onSuccess: (Cipher) -> Unit,
    private val onFallback: () -> Unit,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        val cipher = result.cryptoObject?.cipher
        // A success without a crypto object or cipher goes to the fallback, the same as an error.
        if (cipher != null) onSuccess(cipher) else onFallback()
    }

    /**
     * Every error code, including a user cancel, goes to the fallback; the code and message are
     * dropped.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onFallback()
}
