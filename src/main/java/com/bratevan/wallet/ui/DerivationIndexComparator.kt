package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.Account
import kotlin.comparisons.compareValues

/** Orders accounts by their derivation index. */
    class DerivationIndexComparator : Comparator<Account> {
        /**
         * Yields ascending index order; accounts with equal indices compare as zero, leaving their
         * order to the sort used.
         */
        override fun compare(a: Account, b: Account): Int {
            return compareValues(a.derivationIndex, b.derivationIndex)
        }
    }
