/*
 * Walks through creating and restoring a wallet and opening the terms and privacy pages, each test
 * starting from the first screen of a fresh MainActivity. StandIns.start() runs before the compose
 * rule launches the activity. AppDriver does the taps and typing, while shown and textOf read the
 * semantics tree directly by test tag. showWords and password are shared steps: the first goes
 * through the intro pages and returns the twelve revealed words, and the second fills both
 * password fields and submits.
 */
package com.bratevan.wallet.jobs

import android.content.Context
import android.content.res.Resources
import android.os.LocaleList
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bratevan.wallet.AppDriver
import com.bratevan.wallet.AppDriver.Companion.PASSWORD
import com.bratevan.wallet.AppDriver.Companion.PHRASE
import com.bratevan.wallet.MainActivity
import com.bratevan.wallet.R
import com.bratevan.wallet.StandIns
import com.bratevan.wallet.ui.shortAddr
import com.bratevan.wallet.wallet.ChineseMnemonic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** Create a wallet (J09–J12), restore one (J13), the terms and privacy pages (J08). */
@RunWith(RobolectricTestRunner::class)
class OnboardingJobsTest {
    init { StandIns.start() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)

    private fun str(id: Int) = compose.activity.getString(id)
    /**
     * True when at least one node carries the tag; it does not fail when none does, which lets
     * tests count the asked slots.
     */
    private fun shown(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Takes the first node with the tag and its first text. It throws if the tag is absent, so it
     * is used only after the words are revealed.
     */
    private fun textOf(tag: String) =
        compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes()[0].config[SemanticsProperties.Text][0].text

    private fun showWords(): List<String> {
        // Taps intro_0, intro_1 and intro_2 in turn before asking to show the phrase.
        for (i in 0..2) app.tapTag("intro_$i")
        app.tap(str(R.string.intro_show))
        app.tapTag("reveal")
        // Reads word_0 to word_11 in order, so index i of the result is word i+1 of the phrase.
        return (0..11).map { textOf("word_$it") }
    }

    /**
     * again defaults to pw; passing a different value triggers the mismatch message.
     */
    private fun password(pw: String, again: String = pw) { app.type("pw1", pw); app.type("pw2", again); app.tapTag("pw_done") }

    @Test fun createWallet() {
        app.tap("Create a new wallet")
        val words = showWords()
        // Every word is lower-case Latin letters, as the English word list gives with the default
        // locale.
        assertTrue(words.all { Regex("[a-z]+").matches(it) })
        app.tap("I have written it down")
        // Exactly three of the twelve positions are asked, each shown under a slot_i tag.
        val asked = (0..11).filter { shown("slot_$it") }
        assertEquals(3, asked.size)
        // The asked words in another order are refused; tapping the first slot clears the picks.
        val rotated = asked.drop(1) + asked.first()
        // If rotating gives the same word sequence, for example when the three asked words are
        // equal, a wrong order cannot be told apart, so this step is skipped.
        if (rotated.map(words::get) != asked.map(words::get)) {
            rotated.forEach { app.tapTag("opt_${words[it]}") }
            app.tapTag("verify_submit")
            assertTrue(app.shows("The order is wrong. Try again."))
            // Tapping the first slot clears the picks, so the right order can be entered from the
            // start.
            app.tapTag("slot_${asked.first()}")
        }
        asked.forEach { app.tapTag("opt_${words[it]}") }
        app.tapTag("verify_submit")
        // PasswordRules: too short, letters without digits, a repeat that differs.
        password("short1")
        assertTrue(app.shows("Use at least 8 characters."))
        password("longpassword")
        assertTrue(app.shows("Use both letters and digits."))
        password(PASSWORD, "Passw0rd!y")
        assertTrue(app.shows("The passwords do not match."))
        password(PASSWORD)
        assertTrue(app.await("Wallet created"))
        // Every address of account 0 must appear on the created screen in its shortened form.
        app.vm.addressesOf(0)!!.forEach { assertTrue(app.shows(shortAddr(it.address))) }
        // The biometric switch was left on: the enrolment prompt takes a finger.
        app.finger("ok")
        assertTrue(app.awaitThat { app.vm.biometricEnabled })
        app.tap("Open wallet")
        assertTrue(app.await("Total balance"))
        // Joins every stored value in the "vault" file and checks that the first two words, spaced
        // as in the phrase, appear in none of them.
        val vault = compose.activity.getSharedPreferences("vault", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(words.take(2).joinToString(" ") in vault)
    }

    /** The device's language is Simplified Chinese, the app's own stays English. */
    @Test fun chinesePhraseAndTermsWhereTheSystemOffersThem() {
        // Changes the system configuration and the default locale for this test only; the finally
        // block puts both back for the tests that follow in the same process.
        val system = Resources.getSystem().configuration
        val (locales, locale) = system.locales to Locale.getDefault()
        try {
            system.setLocales(LocaleList(Locale.SIMPLIFIED_CHINESE))
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
            app.tap("Create a new wallet")
            app.tapLink("Terms of Use")
            // The terms page follows the system language while the app's labels stay English.
            assertTrue(app.shows("使用 Bratevan 钱包即表示您同意以下条款。"))
            app.back()
            assertTrue(app.shows("Simplified Chinese"))
            // With the system in Chinese, the new phrase comes from the Chinese word list.
            assertTrue(ChineseMnemonic.looksChinese(showWords().joinToString("")))
        } finally {
            system.setLocales(locales)
            Locale.setDefault(locale)
        }
    }

    @Test fun restoreRefusesAnInvalidPhraseThenScansItsQr() {
        app.tap("I already have a wallet")
        // Replacing every "about" with "abandon" gives a phrase the app refuses as invalid.
        app.type("", PHRASE.replace("about", "abandon"))
        app.tap("Import")
        assertTrue(app.shows(str(R.string.err_import_invalid)))
        // The phrase is passed to StandIns.scan before the scan button is tapped, and the field
        // then shows it in brackets.
        StandIns.scan(PHRASE)
        app.tapTag("import_scan")
        assertTrue(app.shows("[$PHRASE]"))
        app.tap("Import")
        app.tapTag("bio_switch")
        password(PASSWORD)
        // 4,087.50 is the restored wallet's total balance, which proves the import went through.
        assertTrue(app.await("4,087.50"))
    }

    /**
     * Each page opens from its link on the terms line, and back returns to the Before you start
     * screen.
     */
    @Test fun termsAndPrivacyOpenFromTheTermsLine() {
        app.tap("Create a new wallet")
        app.tapLink("Terms of Use")
        assertTrue(app.shows("By using Bratevan Wallet you agree to these terms."))
        app.back()
        app.tapLink("Privacy Policy")
        assertTrue(app.shows("Bratevan Wallet collects as little as it can."))
        app.back()
        assertTrue(app.await("Before you start"))
    }
}
