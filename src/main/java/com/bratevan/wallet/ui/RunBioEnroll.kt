package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Store the password under the given biometric cipher and record whether that worked. */
internal suspend fun WalletViewModel.runBioEnroll(pw: String, cipher: Cipher) {
    val ok = runCatching {
        withContext(Dispatchers.IO) { vault.enableBiometric(pw, cipher) }
    }.onFailure { if (it is CancellationException) throw it }.isSuccess
    // Both flags come from the same result, so a failed enrolment leaves biometrics off in both
    // places.
    lock.biometricEnabled = ok
    biometricEnabled = ok
    if (!ok) bioMessage = Txt.t(R.string.bio_enable_failed)
}
