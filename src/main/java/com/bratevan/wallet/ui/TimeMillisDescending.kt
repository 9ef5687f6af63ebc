/*
 * Orders chain records newest first: swapping the arguments to compareValues puts time 2000 before
 * 1000.
 */
package com.bratevan.wallet.ui

import kotlin.comparisons.compareValues

internal class TimeMillisDescending : Comparator<ChainRecord> {
    override fun compare(
        o1: ChainRecord,
        o2: ChainRecord,
    ): Int {
        return compareValues(o2.record.timeMillis, o1.record.timeMillis)
    }
}
