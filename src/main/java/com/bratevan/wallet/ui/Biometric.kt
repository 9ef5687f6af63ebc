package com.bratevan.wallet.ui

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.bratevan.wallet.R
import javax.crypto.Cipher

/** The system biometric prompt, bound to a vault cipher (strong biometrics only). */
object Biometric {
    /** Whether strong biometrics are enrolled and usable on this device. */
    fun available(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Shows the prompt for [cipher]. The cipher it unlocked goes to [onSuccess]; an error, a
     * cancel or the "use password" button goes to [onCancel].
     */
    fun prompt(
        activity: FragmentActivity,
        title: String,
        cipher: Cipher,
        onSuccess: (Cipher) -> Unit,
        onCancel: () -> Unit,
    ) {
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setNegativeButtonText(activity.getString(R.string.bio_use_password))
            .setAllowedAuthenticators(BIOMETRIC_STRONG)
            .build()
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), PromptCallback(onSuccess, onCancel))
            .authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }
}
