package com.bratevan.wallet

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import com.bratevan.wallet.i18n.Lang
import com.bratevan.wallet.ui.BratevanRoot
import com.bratevan.wallet.ui.WalletViewModel

class MainActivity : FragmentActivity() {

    private val vm: WalletViewModel by viewModels()

    // Apply the saved UI language before any resources are read.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The recovery phrase and private keys are shown here: no screenshots, screen recording or
        // recents thumbnails.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Edge-to-edge is enabled before setContent so the first composed frame already draws
        // behind the system bars.
        enableEdgeToEdge()
        setContent { BratevanRoot(vm) }
    }

    /**
     * Every touch or key event reaches the view model, so it can track user activity.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        vm.onUserInteraction()
    }
    /**
     * Paired with onStart. These fire when the activity becomes hidden or visible, not on a simple
     * pause such as a dialog.
     */
    override fun onStop() { super.onStop(); vm.onBackground() }
    override fun onStart() { super.onStart(); vm.onForeground() }
}
