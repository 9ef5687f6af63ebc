/*
 * Application startup that loads the TrustWalletCore native library first, so later wallet core
 * JNI calls can link, then initializes Txt with this Application.
 */
package com.bratevan.wallet

import android.app.Application
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.ChineseMnemonic

class BratevanApp : Application() {
    override fun onCreate() {
        super.onCreate()
        System.loadLibrary("TrustWalletCore")
        Txt.init(this)

        // Preload the Chinese BIP-39 wordlist; failures are ignored.
        runCatching {
            assets.open("bip39/chinese_simplified.txt").use { ChineseMnemonic.load(it.readBytes()) }
        }
    }
}
