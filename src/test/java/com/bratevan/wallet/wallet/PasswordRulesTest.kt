/*
 * Tests PasswordRules. problem must return the message for the first broken rule, in the order
 * length, then letters only or digits only, then a mismatch, or null when all pass. strength must
 * score passwords from 0 up to 4, rising with length and kinds of characters.
 */
package com.bratevan.wallet.wallet

import androidx.test.core.app.ApplicationProvider
import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasswordRulesTest {
    @Test fun problemNamesTheFirstBrokenRule() {
        Txt.init(ApplicationProvider.getApplicationContext())
        assertEquals(Txt.t(R.string.pw_too_short, AppLock.MIN_LENGTH), PasswordRules.problem("ab1", "ab1"))
        assertEquals(Txt.t(R.string.pw_need_mix), PasswordRules.problem("abcdefgh", "abcdefgh"))
        assertEquals(Txt.t(R.string.pw_need_mix), PasswordRules.problem("12345678", "12345678"))
        assertEquals(Txt.t(R.string.pw_mismatch), PasswordRules.problem("abcdefg1", "abcdefg2"))
        assertNull(PasswordRules.problem("abcdefg1", "abcdefg1"))
    }

    @Test fun strengthGrowsWithLengthAndKinds() {
        // aB1! has four kinds of characters yet scores only 1, while the eight-character abcdefg1
        // scores 2.
        assertEquals(listOf(0, 1, 1, 2, 4, 4), listOf("", "aB1!", "abcdefgh", "abcdefg1", "Abcdefg1!", "Abcdefghijk1").map(PasswordRules::strength))
    }
}
