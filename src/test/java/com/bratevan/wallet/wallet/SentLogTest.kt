/*
 * Tests SentLog's pure functions over a list of sent-transaction entries. resolve decides from
 * chain state and time whether an entry is on chain, never sent or still unknown. add caps the
 * list at MAX without dropping unsent entries. parse and encode round-trip JSON, and markSubmitted
 * and rekey follow a sponsored send whose real hash arrives later. entry() fixes every field but
 * txid, state, expiry and call id, with timestamp 1000.
 */
package com.bratevan.wallet.wallet

import com.bratevan.wallet.wallet.SentLog.Resolution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SentLogTest {
    private fun entry(txid: String, state: String = SentLog.STATE_SENT, expires: Long = 0L, callId: String? = null) =
        SentLog.Entry(txid, 1_000L, "USDT", "0xTo", "5", "0xFrom", state, "raw", expires, callId)

    @Test fun resolveGivesUpPerChain() {
        val tron = entry("t", expires = 10_000L)
        // TRON gives up only after expiry plus TRON_GRACE_MS: at exactly that moment the entry is
        // still UNKNOWN, and one millisecond later it is NEVER_SENT.
        val edge = 10_000L + SentLog.TRON_GRACE_MS
        assertEquals(Resolution.UNKNOWN, SentLog.resolve(tron, false, isTron = true, now = edge))
        assertEquals(Resolution.NEVER_SENT, SentLog.resolve(tron, false, isTron = true, now = edge + 1))
        // With expiry 0 a TRON entry stays UNKNOWN however late it gets.
        assertEquals(Resolution.UNKNOWN, SentLog.resolve(entry("t"), false, isTron = true, now = Long.MAX_VALUE))
        // For EVM the 1000 ms timestamp counts instead: 1 ms past 1000 + EVM_GIVE_UP_MS gives
        // NEVER_SENT.
        assertEquals(Resolution.NEVER_SENT, SentLog.resolve(tron, false, isTron = false, now = 1_001L + SentLog.EVM_GIVE_UP_MS))
        // Being found on chain wins at any time.
        assertEquals(Resolution.ON_CHAIN, SentLog.resolve(tron, true, isTron = true, now = Long.MAX_VALUE))
        // An unsent TRON entry cannot be rebroadcast at the very millisecond it expires.
        assertFalse(SentLog.canRebroadcast(entry("t", SentLog.STATE_UNSENT, 10_000L), isTron = true, now = 10_000L))
        assertEquals(2L, SentLog.minutesLeft(tron, isTron = true, now = 9_999L))
    }

    @Test fun addCapsButKeepsUnsent() {
        val unsent = entry("u", SentLog.STATE_UNSENT)
        // MAX - 1 sent entries and one unsent at the end; adding a new entry must push out the
        // last sent entry, never the unsent one.
        val full = (1..SentLog.MAX - 1).map { entry("s$it") } + unsent
        val next = SentLog.add(full, entry("new"))
        assertEquals(SentLog.MAX, next.size)
        assertTrue(unsent in next && next.none { it.txid == "s${SentLog.MAX - 1}" })
        // Re-adding a txid (any case) moves it to the front instead of duplicating it.
        assertEquals(listOf("S1", "new"), SentLog.add(next, entry("S1")).take(2).map { it.txid })
        // When every entry is unsent nothing is dropped, so MAX + 1 entries plus one more give MAX
        // + 2.
        val allUnsent = (0..SentLog.MAX).map { entry("u$it", SentLog.STATE_UNSENT) }
        assertEquals(SentLog.MAX + 2, SentLog.add(allUnsent, unsent).size)
    }

    @Test fun parseDropsBadEntriesAndRoundTrips() {
        val list = listOf(entry("a", expires = 5L, callId = "c"), entry("b"))
        assertEquals(list, SentLog.parse(SentLog.encode(list)))
        // A malformed object and a bare number are skipped, while the valid entry after them is
        // kept.
        assertEquals(listOf("ok"), SentLog.parse("[{\"txid\":\"x\"}, 3, " + SentLog.encode(listOf(entry("ok"))).drop(1)).map { it.txid })
        // Unparseable text gives an empty list instead of throwing.
        assertEquals(emptyList<SentLog.Entry>(), SentLog.parse("{oops"))
    }

    @Test fun sponsoredEntriesWaitUntilRekeyed() {
        // "OP" still marks the entry with txid "op", so the match ignores case.
        val list = SentLog.markSubmitted(listOf(entry("op", SentLog.STATE_UNSENT), entry("b")), "OP", "call")
        assertEquals(listOf("op"), SentLog.sponsoredAwaitingHash(list).map { it.txid })
        val rekeyed = SentLog.rekey(list, "op", "0xhash").first()
        // After rekey the entry carries the real hash and equals a plain sent entry with no call
        // id and no raw transaction.
        assertEquals(entry("0xhash").copy(raw = null), rekeyed)
        assertTrue(SentLog.sponsoredAwaitingHash(listOf(rekeyed)).isEmpty())
    }
}
