/*
 * Checks the Me tab's settings on a restored wallet. Language and theme choices must survive a
 * restart. The recovery phrase and a private key show only after the password, the wipe asks
 * first, and the version and network rows show their values. Tests that restart go back in through
 * unlock(). row() reads the flat list of shown texts and takes the one right after a title, so it
 * relies on each value following its title in screen order.
 */
package com.bratevan.wallet.jobs

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bratevan.wallet.AppDriver
import com.bratevan.wallet.BuildConfig
import com.bratevan.wallet.MainActivity
import com.bratevan.wallet.StandIns
import com.bratevan.wallet.ui.Screen
import com.bratevan.wallet.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J03, J04, J20, J21, J49: the Me tab's language, theme, recovery phrase, wipe, version and network. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    init { StandIns.start() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)

    /**
     * Restores the wallet and opens the Me tab, where most tests begin.
     */
    private fun meTab() { app.restore(); app.tapTag("tab_me") }

    private fun unlock() {
        // Waits on the view model's screen rather than on a text, so it works in whichever
        // language the app now shows.
        app.awaitThat { app.vm.screen is Screen.Unlock }
        app.type("unlock_pw", AppDriver.PASSWORD)
        app.tapTag("unlock_btn")
        app.awaitThat { app.vm.screen is Screen.Home }
    }

    /** The value shown on the settings row titled [title]. */
    private fun row(title: String) = app.screen().let { it[it.indexOf(title) + 1] }

    @Test fun languageIsChosenAndKeptAfterRestart() {
        meTab()
        app.tapTag("me_language")
        // Picking Simplified Chinese changes the row titles too, so the Language row is then found
        // under its Chinese title.
        app.tapTag("pick_简体中文")
        assertEquals("简体中文", row("语言"))
        app.restart()
        assertTrue(app.screen().toString(), app.await("解锁"))
        unlock()
        app.tapTag("tab_me")
        app.tapTag("me_language")
        // The follow-the-system entry is found by its Chinese label because the screen is still in
        // Chinese; the titles then return to English.
        app.tapTag("pick_跟随系统")
        assertEquals("System default", row("Language"))
    }

    @Test fun themeIsChosenAndKeptAfterRestart() {
        meTab()
        app.tapTag("me_theme")
        app.tapTag("pick_Dark")
        assertEquals("Dark", row("Appearance"))
        app.restart()
        unlock()
        app.tapTag("tab_me")
        assertEquals("Dark", row("Appearance"))
        assertEquals(ThemeMode.DARK, app.vm.themeMode)
    }

    @Test fun recoveryPhraseShowsOnlyBehindThePassword() {
        meTab()
        app.tapTag("me_mnemonic")
        app.type("auth_pw", "not my password")
        app.tapTag("auth_ok")
        assertTrue(app.shows("Wrong password."))
        app.type("auth_pw", AppDriver.PASSWORD)
        app.tapTag("auth_ok")
        assertTrue(app.await("Anyone who sees these words"))
        val s = app.screen()
        // On the phrase screen each number from 1 to 12 is followed by its word, so reading the
        // text after each number rebuilds the phrase in order.
        assertEquals(AppDriver.PHRASE.split(" "), (1..12).map { s[s.indexOf("$it") + 1] })
        // FLAG_SECURE on the window keeps the phrase out of screenshots and recent-apps previews.
        assertTrue("no screenshots", compose.activity.window.attributes.flags and FLAG_SECURE != 0)
        app.tap("Done")
        assertTrue(app.shows("Remove wallet from this device"))
    }

    /**
     * Imports a second wallet from a raw private key through the account picker. The same Me entry
     * then shows that key instead of a phrase.
     */
    @Test fun aPrivateKeyWalletShowsItsKey() {
        app.restore()
        app.tapTag("account_picker")
        app.tapTag("wallet_import")
        app.tapTag("import_kind_Private key")
        app.type("import_field", KEY)
        app.tap("Import")
        app.type("auth_pw", AppDriver.PASSWORD)
        app.tapTag("auth_ok")
        assertTrue(app.await("Wallet 2"))
        app.tapTag("tab_me")
        app.tapTag("me_mnemonic")
        app.type("auth_pw", AppDriver.PASSWORD)
        app.tapTag("auth_ok")
        assertTrue(app.await("View private key"))
        assertTrue(app.shows(KEY))
    }

    /**
     * Cancel keeps everything. After Remove and a restart, the app opens on the welcome screen
     * with no vault and no stored password.
     */
    @Test fun wipeAsksFirstThenLeavesNothingStored() {
        meTab()
        app.tapTag("me_wipe")
        assertTrue(app.shows("Remove wallet?"))
        app.tap("Cancel")
        assertFalse(app.shows("Remove wallet?"))
        app.tapTag("me_wipe")
        app.tap("Remove")
        assertTrue(app.await("I already have a wallet"))
        app.restart()
        assertTrue(app.await("I already have a wallet"))
        assertFalse(app.vm.vault.exists())
        assertFalse(app.vm.lock.hasPassword())
    }

    @Test fun versionAndNetworkRows() {
        meTab()
        assertEquals(BuildConfig.VERSION_NAME, row("Version"))
        assertEquals("Mainnet", row("Network"))
    }

    private companion object {
        const val KEY = "4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318"
    }
}
