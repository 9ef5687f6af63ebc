package com.bratevan.wallet.chain

/** Shortens text in the middle ("head…tail") to fit a width. */
object MiddleEllipsis {
    /**
     * [text] when [fits] accepts it, else the longest head…tail shortening that it accepts (the head
     * keeps the odd character). Binary search over the number of kept characters.
     */
    fun fit(text: String, fits: (String) -> Boolean): String {
        if (fits(text)) return text
        fun cut(keep: Int) = text.take((keep + 1) / 2) + "…" + text.takeLast(keep / 2)
        var lo = 0
        var hi = text.length - 1
        while (lo < hi) {
            val mid = (lo + hi + 1) / 2
            if (fits(cut(mid))) lo = mid else hi = mid - 1
        }
        return cut(lo)
    }
}
