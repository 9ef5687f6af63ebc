package com.bratevan.wallet.i18n

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The UI language: "" follows the system, "en" is English, "zh" is Simplified Chinese.
 * The choice is kept in the "settings" preferences.
 */
object Lang {
    private const val KEY = "lang"

    fun saved(context: Context): String =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(KEY, "") ?: ""

    fun save(context: Context, tag: String) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(KEY, tag).apply()
    }

    /** A context whose configuration carries the saved language; [base] itself when the system language is followed. */
    fun wrap(base: Context): Context {
        val tag = saved(base)
        if (tag.isEmpty()) return base
        val locale = if (tag == "zh") Locale.SIMPLIFIED_CHINESE else Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }

    fun isSimplifiedChinese(locale: Locale): Boolean =
        locale.language == "zh" && (locale.script == "Hans" || locale.country in setOf("", "CN", "SG"))
}
