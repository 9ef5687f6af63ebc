/*
 * Tests AccountList, which turns stored JSON into Account values and adds accounts. Null, garbage,
 * empty or malformed input decodes to one default account 0. Decoding sorts by index, keeps the
 * first of two entries with the same index, and throws on a negative walletId. The add tests
 * expect new accounts to take the next index and the next derivation index in their wallet, a
 * wallet holding PER_WALLET accounts to refuse more, and reconcile to add a first account for a
 * wallet that has none.
 */
package com.bratevan.wallet.wallet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountListTest {
    private val default = listOf(Account(0, null, null))

    @Test fun decodeIsTolerantButChecksIds() {
        listOf(null, "garbage", "[]", "[1, {\"name\":\"x\"}]").forEach { assertEquals(default, AccountList.decode(it)) }
        val list = listOf(Account(2, "b", 3, 1, 4), Account(0, "a", null))
        assertEquals(list.sortedBy { it.index }, AccountList.decode(AccountList.encode(list + Account(2, "dup", null))))
        assertThrows(IllegalArgumentException::class.java) { AccountList.decode("[{\"index\":1,\"walletId\":-1}]") }
    }

    @Test fun addNextKeepsIndicesAndPerWalletCap() {
        // Index 6 is one past the highest index 5, and wallet 1's highest derivation index 3 makes
        // the new one 4.
        val (list, added) = AccountList.addNext(listOf(Account(5, null, null), Account(1, null, null, 1, 3)), 1)!!
        assertEquals(Account(6, null, null, 1, 4), added)
        val full = (0 until AccountList.PER_WALLET).map { Account(it, null, null, 0, it) }
        assertNull(AccountList.addNext(full, 0))
        // The two input accounts plus the added one.
        assertEquals(3, list.size)
    }

    @Test fun addThroughFillsGapsOnly() {
        // Wallet 2 already holds derivation index 1, so filling it through 2 adds only 0 and 2.
        val (next, added) = AccountList.addThrough(listOf(Account(0, null, null, 2, 1)), 2, 2)
        assertEquals(listOf(0, 2), added.map { it.derivationIndex })
        assertEquals(3, next.size)
    }

    @Test fun reconcileChecksKindsAndAddsFirstAccounts() {
        val kinds = mapOf(0 to WalletKind.MNEMONIC, 3 to WalletKind.PRIVATE_KEY)
        // Wallet 3 has no account in the default list, so one is appended with the next index 1
        // and derivation index 0.
        assertEquals(Account(1, null, null, 3, 0), AccountList.reconcile(default, kinds).last())
        // Both lists are refused: one gives private-key wallet 3 derivation index 1, the other
        // names wallet 7, which kinds does not list.
        assertThrows(IllegalArgumentException::class.java) { AccountList.reconcile(listOf(Account(0, null, null, 3, 1)), kinds) }
        assertThrows(IllegalArgumentException::class.java) { AccountList.reconcile(listOf(Account(0, null, null, 7, 0)), kinds) }
    }
}
