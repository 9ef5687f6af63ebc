/*
 * Drives the wallet app through its Compose UI under Robolectric to check locking: password unlock
 * with a wrong-try count and cool-down, auto-lock after time in the background, turning biometrics
 * on and off and losing them to an invalidated key, the password check before showing the phrase
 * or sending, and moving a legacy vault on first unlock. StandIns.start() runs in the constructor
 * before the rule fields exist. The olderBuild rule (order 0) writes the older data before the
 * compose rule (order 1) launches MainActivity. Each test then acts through AppDriver, which taps
 * test tags, types into fields and reads what is shown.
 */
package com.bratevan.wallet.jobs

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bratevan.stub.StubServer
import com.bratevan.wallet.AppDriver
import com.bratevan.wallet.AppDriver.Companion.PASSWORD
import com.bratevan.wallet.AppDriver.Companion.PHRASE
import com.bratevan.wallet.MainActivity
import com.bratevan.wallet.R
import com.bratevan.wallet.StandIns
import com.bratevan.wallet.wallet.AppLock
import java.math.BigInteger
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Unlock (J15), biometrics (J16–J18), the identity check (J19), auto-lock and lock now (J05, J06), legacy vault (J14). */
@RunWith(RobolectricTestRunner::class)
class LockJobsTest {
    /**
     * Runs before the rule properties below are initialised, so whatever StandIns.start() sets up
     * is in place before either rule runs.
     */
    init { StandIns.start() }

    /** For the legacy tests, what an older build left: the bare phrase, and (unless "NoPassword") its password. */
    @get:Rule(order = 0) val olderBuild = object : TestWatcher() {
        // Order 0 makes this run before the compose rule starts MainActivity, so the app finds the
        // older data on its first read.
        override fun starting(d: Description) {
            // Only tests whose names begin with "legacy" get the older data; the other tests are
            // left untouched.
            if (!d.methodName.startsWith("legacy")) return
            val app = RuntimeEnvironment.getApplication()
            // commit() writes synchronously, so the entry is stored before the activity reads the
            // "vault" preferences.
            app.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().putString("mnemonic", PHRASE).commit()
            // legacyVaultNoPasswordAsksForOne has "NoPassword" in its name, so it gets the bare
            // phrase alone and the app has to ask for a new password.
            if ("NoPassword" !in d.methodName) AppLock(app).setPassword(PASSWORD)
        }
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)

    private fun str(id: Int) = compose.activity.getString(id)
    /**
     * Reads the same "vault" file the rule writes, so the legacy tests can check that the bare
     * "mnemonic" entry is gone after the upgrade.
     */
    private val vault get() = compose.activity.getSharedPreferences("vault", Context.MODE_PRIVATE)

    /** Restores the funded wallet and leaves the biometric enrolment prompt unless [bio]. */
    private fun restore(bio: Boolean = false) { app.restore(); if (!bio) app.finger("cancel") }

    /**
     * Locks with the Me tab's button, which leaves the unlock screen showing.
     */
    private fun lockNow() { app.tapTag("tab_me"); app.tapTag("me_lock") }

    /**
     * unlock_pw is the lock screen's field, while auth below fills the identity check dialog asked
     * before the phrase or a send.
     */
    private fun unlock(pw: String) { app.type("unlock_pw", pw); app.tapTag("unlock_btn") }

    private fun auth(pw: String) { app.type("auth_pw", pw); app.tapTag("auth_ok") }

    /**
     * One wrong try leaves 4 of 5. The right password unlocks, and after five more wrong tries the
     * test expects a 30 s cool-down. During the cool-down even the right password is refused and
     * the unlock screen stays.
     */
    @Test fun unlockWithPasswordCountsWrongTriesThenCoolsDown() {
        restore()
        lockNow()
        unlock("Passw0rd!y")
        assertTrue(app.shows("Wrong password. 4 tries left."))
        unlock(PASSWORD)
        assertTrue(app.await("Lock now"))
        lockNow()
        repeat(5) { unlock("Passw0rd!y") }
        assertTrue(app.shows("Too many wrong tries. Wait 30 s."))
        unlock(PASSWORD)
        // Matches only the start of the message, so the check holds whatever number of seconds is
        // left.
        assertTrue(app.shows("Too many wrong tries. Wait"))
        assertTrue(app.shows(str(R.string.unlock_title)))
    }

    /**
     * Thirty seconds away only refreshes the balances, which shows in the new total; 61 s, just
     * over a minute, locks the app.
     */
    @Test fun autoLockAfterAMinuteAwayRefreshAfterLess() {
        restore()
        // Someone sends 100 USDT on BNB Smart Chain while the app is away for 30 s: it comes back refreshed.
        StubServer.nodes.getValue("/evm/bsc-mainnet").let {
            // 10^20 is 100 USDT at 18 decimals, credited to the restored wallet's address, which
            // moves the shown total from 4,087.50 to 4,187.50.
            it.add(it.usdt, it.key("0x9858EfFD232B4033E47d90003D41EC34EcaEda94"), BigInteger.TEN.pow(20))
        }
        app.background(30)
        assertTrue(app.await("4,187.50"))
        app.background(61)
        assertTrue(app.shows(str(R.string.unlock_title)))
    }

    @Test fun biometricsEnableUnlockDisable() {
        // restore(bio = true) leaves the enrolment prompt open, and the next finger("ok") accepts
        // it.
        restore(bio = true)
        app.finger("ok")
        assertTrue(app.awaitThat { app.vm.biometricEnabled })
        // Unlock asks for a finger at once.
        lockNow()
        app.finger("ok")
        assertTrue(app.await("Lock now"))
        // The identity check takes a finger too.
        app.tapTag("me_mnemonic")
        app.finger("ok")
        assertTrue(app.await("about"))
        app.tap("Done")
        // With biometrics on, this tap turns them off at once without a password; turning them on
        // again below asks for the password first.
        app.tapTag("me_bio")
        assertFalse(app.vm.biometricEnabled)
        lockNow()
        // With biometrics off, the unlock screen no longer offers the fingerprint button, so the
        // password is the only way in.
        assertFalse(app.shows(str(R.string.unlock_bio_btn)))
        unlock(PASSWORD)
        assertTrue(app.await("Lock now"))
        // On again from the Me tab: the password, then the enrolment prompt.
        app.tapTag("me_bio")
        auth(PASSWORD)
        app.finger("ok")
        assertTrue(app.awaitThat { app.vm.biometricEnabled })
    }

    /**
     * After finger("new"), the next lock shows the invalidated-key message, biometrics are off and
     * the fingerprint button is gone.
     */
    @Test fun invalidatedBiometricKeyTurnsBiometricsOff() {
        restore(bio = true)
        app.finger("ok")
        app.finger("new")
        lockNow()
        assertTrue(app.shows(str(R.string.bio_invalidated)))
        assertFalse(app.vm.biometricEnabled)
        assertFalse(app.shows(str(R.string.unlock_bio_btn)))
    }

    /**
     * The same auth dialog guards both the phrase and a send. A wrong password only shows an error
     * and leaves the dialog open for another try.
     */
    @Test fun identityCheckBeforeShowingThePhraseAndBeforeASend() {
        restore()
        app.tapTag("tab_me")
        app.tapTag("me_mnemonic")
        auth("Passw0rd!y")
        assertTrue(app.shows("Wrong password."))
        auth(PASSWORD)
        assertTrue(app.await("about"))
        app.tap("Done")
        app.tapTag("tab_wallet")
        app.tapTag("home_send")
        app.tapTag("asset_bsc_native")
        app.type("send_to", "0xAcC49696e3220Fda85620D44F53D80d98cC07F56")
        app.type("send_amount", "0.01")
        app.tapTag("send_continue")
        assertTrue(app.await("Confirm send"))
        // The transfer of 0.01 of the BSC native coin goes out only after the second auth below
        // succeeds.
        app.tap("Confirm")
        auth("Passw0rd!y")
        assertTrue(app.shows("Wrong password."))
        auth(PASSWORD)
        assertTrue(app.await("The transfer was sent"))
    }

    /**
     * olderBuild left the bare phrase and a password, so the app opens on the upgrade lead. The
     * first right password moves the phrase into the new vault and removes the plain "mnemonic"
     * entry.
     */
    @Test fun legacyVaultMovesToTheNewVaultOnUnlock() {
        assertTrue(app.shows(str(R.string.unlock_upgrade_lead)))
        unlock("Passw0rd!y")
        assertTrue(app.shows("Wrong password. 4 tries left."))
        unlock(PASSWORD)
        assertTrue(app.await("4,087.50"))
        assertFalse(vault.contains("mnemonic"))
        lockNow()
        // After the move, a later lock shows the normal lead rather than the upgrade one.
        assertTrue(app.shows(str(R.string.unlock_lead)))
    }

    /**
     * With no stored password the app asks for one. Tapping bio_switch turns off the biometric
     * switch, which is on by default, so no enrolment prompt follows.
     */
    @Test fun legacyVaultNoPasswordAsksForOne() {
        assertTrue(app.shows(str(R.string.pw_title_upgrade)))
        app.type("pw1", PASSWORD)
        app.type("pw2", PASSWORD)
        app.tapTag("bio_switch")
        app.tapTag("pw_done")
        assertTrue(app.await("4,087.50"))
        assertFalse(vault.contains("mnemonic"))
    }
}
