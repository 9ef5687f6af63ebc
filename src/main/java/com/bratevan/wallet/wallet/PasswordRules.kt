package com.bratevan.wallet.wallet

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt

/** The app-password rules and the strength meter of the password screen. */
object PasswordRules {
    /**
     * The first rule [pw] breaks, as a message for the user, or null when it is acceptable: at
     * least [AppLock.MIN_LENGTH] characters, letters mixed with digits or symbols, and [confirm]
     * equal to it.
     */
    fun problem(pw: String, confirm: String): String? = when {
        pw.length < AppLock.MIN_LENGTH -> Txt.t(R.string.pw_too_short, AppLock.MIN_LENGTH)
        pw.none(Char::isLetter) || pw.all(Char::isLetter) -> Txt.t(R.string.pw_need_mix)
        pw != confirm -> Txt.t(R.string.pw_mismatch)
        else -> null
    }

    /**
     * 0 (empty) to 4. Below the minimum length it is 1; from there one point per kind of
     * character used (lower case, upper case, digit, other) plus one for 12 or more characters.
     */
    fun strength(pw: String): Int {
        if (pw.isEmpty()) return 0
        if (pw.length < AppLock.MIN_LENGTH) return 1
        val kinds = listOf(Char::isLowerCase, Char::isUpperCase, Char::isDigit, { c: Char -> !c.isLetterOrDigit() })
            .count { pw.any(it) }
        return (kinds + if (pw.length >= 12) 1 else 0).coerceIn(1, 4)
    }
}
