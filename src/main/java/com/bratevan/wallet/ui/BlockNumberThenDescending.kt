/*
 * Orders chain records by a supplied comparator and breaks its ties by block number, highest
 * first.
 */
package com.bratevan.wallet.ui

import kotlin.comparisons.compareValues

internal class BlockNumberThenDescending(
    private val primary: Comparator<ChainRecord>,
) : Comparator<ChainRecord> {
    override fun compare(
        o1: ChainRecord,
        o2: ChainRecord,
    ): Int {
        val primaryComparison = primary.compare(o1, o2)
        return if (primaryComparison != 0) {
            primaryComparison
        } else {
            // The arguments are swapped, so on a primary tie block 120 sorts before block 100.
            compareValues(o2.record.blockNumber, o1.record.blockNumber)
        }
    }
}
