package com.bratevan.wallet.i18n

import android.content.Context

/** Strings for code outside composables, in the saved UI language; usable from any thread. */
object Txt {
    @Volatile private var context: Context? = null

    fun init(context: Context) {
        this.context = Lang.wrap(context.applicationContext)
    }

    fun t(resId: Int, vararg args: Any?): String {
        val c = context ?: error("Txt.init was not called")
        return if (args.isEmpty()) c.getString(resId) else c.getString(resId, *args)
    }
}
