/*
 * Starts MainActivity on a fresh install and checks that it opens on the welcome screen, then
 * restores a wallet and restarts to check that a stored wallet routes to the Unlock screen.
 */
package com.bratevan.wallet.jobs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bratevan.wallet.AppDriver
import com.bratevan.wallet.MainActivity
import com.bratevan.wallet.StandIns
import com.bratevan.wallet.ui.Screen
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J01, J02: the start, and the first screen it routes to. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    init { StandIns.start() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)

    @Test fun freshInstallWelcomesAndAStoredWalletAsksToUnlock() {
        // Passing screen() as the message shows every text on screen when the assertion fails.
        assertTrue(app.screen().toString(), app.shows("Create a new wallet"))
        app.restore()
        app.restart()
        assertTrue(app.screen().toString(), app.vm.screen is Screen.Unlock)
    }
}
