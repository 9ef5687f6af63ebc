/*
 * Checks the in-app update flow against StubServer: when the manifest is fetched and how often,
 * the manual check, the download with its verification and the install hand-off, the refusal of a
 * forged or altered APK, and a forced update that blocks sending. Tests that need a different
 * manifest restart the app on a new seed through startWith, while the others use what
 * StandIns.start() loads. The in-progress download dialog is checked while holding StubServer's
 * monitor. started reads the next activity the app launched so the install intents can be
 * inspected.
 */
package com.bratevan.wallet.jobs

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bratevan.stub.StubServer
import com.bratevan.wallet.AppDriver
import com.bratevan.wallet.MainActivity
import com.bratevan.wallet.StandIns
import com.bratevan.wallet.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** J47, J48: the update check, the download with its checks and the install, and a forced update. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    init { StandIns.start() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)
    /**
     * Each read takes the next started activity off the shadow's queue, so two reads return two
     * different intents.
     */
    private val started get() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Waits up to a few seconds for the update server to have been asked [n] times for the manifest. */
    private fun manifestFetches(n: Int): Int {
        // Counts only requests ending in .json, the manifest, and leaves out the APK download.
        fun count() = StubServer.updateRequests.count { it.endsWith(".json") }
        // The result of awaitThat is ignored and the count is returned either way, so the caller's
        // assertEquals shows the actual number.
        app.awaitThat(5_000) { count() >= n }
        return count()
    }

    /** Starts the app anew against a server seeded with [seed], as a person who installs it then. */
    private fun startWith(seed: String) { StandIns.start(seed); app.restart() }

    /**
     * The first open fetches once, and opening on a new account within 6 h still counts 1. After
     * the clock moves 6 h, opening again makes it 2.
     */
    @Test fun checksOnOpeningTheWalletAtMostEvery6Hours() {
        app.restore()
        assertTrue(app.await("Version 0.9.2 is available"))
        assertEquals(1, manifestFetches(1))
        // Opening the wallet on a new account within 6 h asks nothing.
        app.tapTag("account_picker")
        app.tapTag("account_add_0")
        assertTrue(app.await("Account 2"))
        // Waits out the five seconds for a second fetch and expects the count still at 1.
        assertEquals(1, manifestFetches(2))
        ShadowSystemClock.advanceBy(Duration.ofHours(6))
        app.tapTag("account_picker")
        app.tapTag("account_0")
        assertEquals(2, manifestFetches(2))
    }

    @Test fun checkByHandSaysUpToDateOrThatItFailed() {
        startWith("stubs/server/update-latest.json")
        app.restore()
        manifestFetches(1)
        // A short settle after the fetch gives the banner time to appear, so its absence below is
        // meaningful.
        app.settle(300)
        assertFalse(app.shows("is available"))
        app.tapTag("tab_me")
        app.tapTag("me_update")
        assertTrue(app.await("You have the latest version."))
        app.tap("Done")
        // With the server stopped, the next manual check fails and says so.
        StubServer.stop()
        app.tapTag("me_update")
        assertTrue(app.await("Could not check for updates. Try again later."))
    }

    @Test fun downloadsVerifiesAndHandsTheApkToTheInstaller() {
        app.restore()
        app.tapTag("update_banner")
        assertTrue(app.shows("Fixes and improvements."))
        // The server answers slowly: the dialog shows the download's progress meanwhile.
        synchronized(StubServer) {
            app.tapTag("update_download")
            assertTrue(app.shows("Downloading… 0%"))
            assertTrue(app.shows("Later"))
        }
        assertTrue(app.await("Download verified"))
        // Installing from this app is not allowed yet: its settings page opens.
        app.tapTag("update_install")
        // Without install permission, the app opens this package's unknown-sources settings page
        // instead of the installer.
        started.let {
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, it.action)
            assertEquals("package:com.bratevan.wallet", it.dataString)
        }
        // Granting the permission in the shadow package manager lets the second install attempt go
        // to the installer.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        app.tap("Later")
        app.tapTag("update_banner")
        app.tapTag("update_install")
        started.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("application/vnd.android.package-archive", it.type)
            // The APK is handed over as a content URI from this provider authority, with read
            // permission granted on the intent.
            assertEquals("com.bratevan.wallet.updates", it.data!!.authority)
            assertTrue(it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test fun aForgedOrTamperedApkIsRefusedWithItsReason() {
        startWith("stubs/server/update-forged.json")
        app.restore()
        app.tapTag("update_banner")
        app.tapTag("update_download")
        assertTrue(app.await("The download is not a genuine update of this app."))
        // The file on the server changes after the manifest was read.
        StubServer.updateApk!!.run { writeBytes(readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }) }
        app.tapTag("update_download")
        assertTrue(app.await("The download is damaged. Try again."))
        // After a refused download, no install intent is offered.
        assertNull(app.vm.installIntent())
    }

    /**
     * A forced update opens its dialog unasked and offers no Later while downloading. After Later,
     * the send is refused at Continue and the Send screen stays open.
     */
    @Test fun aForcedUpdateOpensItselfStaysWhileDownloadingAndBlocksSends() {
        startWith("stubs/server/update-forced.json")
        app.restore()
        assertTrue(app.await("This update is required. Sending stays off until you install it."))
        synchronized(StubServer) {
            app.tapTag("update_download")
            assertFalse(app.shows("Later"))
        }
        assertTrue(app.await("Download verified"))
        app.tap("Later")
        assertTrue(app.shows("Update to version 0.9.2 to keep sending"))
        app.tapTag("asset_bsc_native")
        app.type("send_to", "0xAcC49696e3220Fda85620D44F53D80d98cC07F56")
        app.type("send_amount", "0.01")
        app.tapTag("send_continue")
        assertTrue(app.shows("Update the app before sending."))
        assertTrue(app.vm.screen is Screen.Send)
    }
}
