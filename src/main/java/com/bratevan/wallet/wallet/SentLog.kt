package com.bratevan.wallet.wallet

import org.json.JSONArray
import org.json.JSONObject

/**
 * The persisted log of transactions we submitted, and what to make of what the chain says about them.
 *
 * Pure and clock-injected so every rule here holds under test, including the one place the
 * two chains disagree about what "not on chain" means.
 */
internal object SentLog {
    /**
     * A soft cap: add keeps unsent entries even when they alone exceed it.
     */
    const val MAX = 50

    /** EVM: give up on an entry the chain can't find after this long. */
    const val EVM_GIVE_UP_MS = 30 * 60_000L

    /** Slack added to the expiry before giving up: the cutoff approximates TRON's own last valid
     *  block height with the wall clock, and the block carrying a transaction can commit seconds
     *  after the time that puts it in range. */
    const val TRON_GRACE_MS = 60_000L

    /** States of a logged send. */
    const val STATE_SENT = "sent"
    const val STATE_UNSENT = "unsent"

    data class Entry(
        val txid: String,
        val time: Long,
        val kind: String,
        val to: String,
        val amount: String,
        val from: String?,
        val state: String = STATE_SENT,
        /** The signed hex, kept so the submission can be re-broadcast. */
        val raw: String? = null,
        /** TRON's own validity cutoff (ms). Zero when unknown. Past it, re-broadcast is refused. */
        val expires: Long = 0L,
        val callId: String? = null,
        val serviceFee: String? = null,
    ) {
        val unsent get() = state == STATE_UNSENT

        /** A sponsored send: an "aa:"-prefixed raw payload, a call id or a service fee. */
        val sponsored get() = raw?.startsWith("aa:") == true || callId != null || serviceFee != null
    }

    /** How to talk about an entry the RPC can't find. */
    enum class Resolution { ON_CHAIN, NEVER_SENT, UNKNOWN }

    /**
     * TRON entries are never sent once past their expiry plus grace; EVM entries once they are
     * older than [EVM_GIVE_UP_MS]. Anything else not found on chain is unknown.
     */
    fun resolve(e: Entry, foundOnChain: Boolean, isTron: Boolean, now: Long): Resolution = when {
        foundOnChain -> Resolution.ON_CHAIN
        // With no known expiry a TRON entry never becomes NEVER_SENT and stays UNKNOWN. The
        // comparison is strict, so at exactly expiry plus grace it is still UNKNOWN.
        isTron && e.expires > 0 && now > e.expires + TRON_GRACE_MS -> Resolution.NEVER_SENT
        // EVM has no expiry, so the age is measured from the logged time.
        !isTron && now > e.time + EVM_GIVE_UP_MS -> Resolution.NEVER_SENT
        else -> Resolution.UNKNOWN
    }

    /** An unsent entry with signed bytes can be re-broadcast; on TRON only before its expiry. */
    fun canRebroadcast(e: Entry, isTron: Boolean, now: Long): Boolean =
        e.unsent && e.raw != null && (!isTron || e.expires == 0L || now < e.expires)

    /** Minutes left before a TRON entry is given up on, rounded up and never below one. Null when
     *  not TRON or the expiry is unknown. */
    fun minutesLeft(e: Entry, isTron: Boolean, now: Long): Long? =
        if (isTron && e.expires > 0) maxOf(1L, (e.expires + TRON_GRACE_MS - now + 59_999) / 60_000) else null

    fun parse(json: String?): List<Entry> {
        // A null or malformed log reads as empty rather than failing.
        val arr = runCatching { JSONArray(json ?: "[]") }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // An entry missing a required field is dropped on its own; the rest of the log
            // survives.
            runCatching {
                Entry(
                    txid = o.getString("txid"), time = o.getLong("time"), kind = o.getString("kind"),
                    to = o.getString("to"), amount = o.getString("amount"),
                    from = if (o.has("from")) o.getString("from") else null,
                    // Older logs have no state and are `sent`.
                    state = o.optString("state", STATE_SENT),
                    raw = if (o.has("raw")) o.getString("raw") else null,
                    expires = o.optLong("expires", 0L),
                    callId = if (o.has("callId")) o.getString("callId") else null,
                    serviceFee = if (o.has("serviceFee")) o.getString("serviceFee") else null,
                )
            }.getOrNull()
        }
    }

    fun encode(list: List<Entry>): String = JSONArray().apply {
        list.forEach { e ->
            put(
                JSONObject()
                    .put("txid", e.txid)
                    .put("time", e.time)
                    .put("kind", e.kind)
                    .put("to", e.to)
                    .put("amount", e.amount)
                    .put("state", e.state)
                    .apply {
                        e.from?.let { put("from", it) }
                        e.raw?.let { put("raw", it) }
                        // Zero is left out, and parse's optLong default restores it, so unknown
                        // expiry round-trips.
                        if (e.expires > 0) put("expires", e.expires)
                        e.callId?.let { put("callId", it) }
                        e.serviceFee?.let { put("serviceFee", it) }
                    },
            )
        }
    }.toString()

    /**
     * Txids match regardless of hex letter case.
     */
    private fun same(a: String, b: String) = a.equals(b, ignoreCase = true)

    /** Newest first, de-duplicated by txid, capped at [MAX]. */
    fun add(list: List<Entry>, e: Entry): List<Entry> {
        // Re-adding a txid replaces the old entry and moves it to the front.
        val next = listOf(e) + list.filter { !same(it.txid, e.txid) }
        if (next.size <= MAX) return next
        // Truncation never drops an `unsent` entry: the oldest non-unsent entry goes first, and
        // when only unsent entries are left the list is kept as it is, even above the cap.
        val kept = next.toMutableList()
        while (kept.size > MAX) {
            // The list is newest first, so the last non-unsent entry is the oldest. Adding to 50
            // sent entries gives 51, and the 51st is removed.
            val victim = kept.indexOfLast { !it.unsent }
            // Only unsent entries are left, so the list is returned above MAX.
            if (victim < 0) return kept
            kept.removeAt(victim)
        }
        return kept
    }

    /** The chain confirmed an entry we believed unsent; its signed bytes are no longer needed. */
    fun markSent(list: List<Entry>, txid: String): List<Entry> = list.map {
        // Clearing raw makes canRebroadcast false for this entry from now on.
        if (same(it.txid, txid)) it.copy(state = STATE_SENT, raw = null) else it
    }

    /** Drops every entry with this txid. */
    fun remove(list: List<Entry>, txid: String): List<Entry> = list.filterNot { same(it.txid, txid) }

    /** A submitted send: marked `sent`, recording the call id when one is given. */
    fun markSubmitted(list: List<Entry>, txid: String, callId: String?): List<Entry> = list.map {
        // A null callId keeps whatever call id the entry already had.
        if (same(it.txid, txid)) it.copy(state = STATE_SENT, callId = callId ?: it.callId) else it
    }

    /** Replaces a temporary id with the real txid, clearing the signed bytes and the call id. */
    fun rekey(list: List<Entry>, oldTxid: String, newTxid: String): List<Entry> = list.map {
        // Clearing callId takes the entry out of sponsoredAwaitingHash.
        if (same(it.txid, oldTxid)) it.copy(txid = newTxid, state = STATE_SENT, raw = null, callId = null) else it
    }

    /** Sent entries that still carry a call id, i.e. still wait for their real hash. */
    fun sponsoredAwaitingHash(list: List<Entry>): List<Entry> =
        list.filter { !it.unsent && it.callId != null }

    /** Never-sent entries that could belong to the wallet in hand — every one when the
     *  from-address was not captured, the case-insensitive match otherwise. */
    fun uncertain(list: List<Entry>, from: String): List<Entry> =
        list.filter { it.unsent && (it.from == null || same(it.from, from)) }
}
