package com.bratevan.wallet.wallet

import android.content.Context
import android.content.SharedPreferences
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.RecordStatus
import com.bratevan.wallet.chain.SignedTx
import com.bratevan.wallet.chain.TronAdapter
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.chain.TxRecord
import java.math.BigInteger

/**
 * Persists transactions this wallet has signed, keyed per chain+network (newest first).
 */
class SentTxStore(context: Context) {
    private val prefs = context.getSharedPreferences("sent_txs", Context.MODE_PRIVATE)

    /**
     * Each chain and network pair gets its own JSON array under one preferences key.
     */
    private fun key(chainId: String, proxyPath: String) = "$chainId|$proxyPath"

    private fun load(k: String): List<SentLog.Entry> = SentLog.parse(prefs.getString(k, "[]"))

    @Synchronized
    private fun update(k: String, f: (List<SentLog.Entry>) -> List<SentLog.Entry>) {
        // Synchronized serializes load-modify-write on this instance, so concurrent updates don't
        // drop each other. commit writes before returning, so the record is stored when the call
        // ends.
        prefs.edit().putString(k, SentLog.encode(f(load(k)))).commit()
    }

    /** Record the signed tx with state=unsent; [SentLog.Entry.raw] is kept for rebroadcast. */
    fun addUnsent(tx: PreparedTx, signed: SignedTx) = update(key(tx.chain.id, tx.chain.network.proxyPath)) {
        // The device clock stamps the entry, and the EVM give-up window in resolve counts from it.
        SentLog.add(it, SentLog.Entry(signed.txid, System.currentTimeMillis(), tx.kind.name,
            tx.to, tx.amount.toString(), from = tx.from,
            state = SentLog.STATE_UNSENT, raw = signed.raw, expires = signed.expires))
    }

    fun markSent(chainId: String, proxyPath: String, txid: String) =
        update(key(chainId, proxyPath)) { SentLog.markSent(it, txid) }

    fun remove(chainId: String, proxyPath: String, txid: String) =
        update(key(chainId, proxyPath)) { SentLog.remove(it, txid) }

    /** Entries of [from] still state=unsent. */
    fun uncertain(chainId: String, proxyPath: String, from: String): List<SentLog.Entry> =
        SentLog.uncertain(load(key(chainId, proxyPath)), from)

    /** Whether an unsent record has resolved to NEVER_SENT. */
    private fun neverSent(chainId: String, e: SentLog.Entry, now: Long): Boolean =
        e.unsent && SentLog.resolve(e, foundOnChain = false, isTron = chainId == TronAdapter.id,
            now = now) == SentLog.Resolution.NEVER_SENT

    /** Own records for [from]; records without a recorded sender belong to the first account. */
    fun list(chainId: String, proxyPath: String, from: String, firstAccount: Boolean): List<TxRecord> {
        // One timestamp for the whole list judges every record against the same moment.
        val now = System.currentTimeMillis()
        // Entries without a sender appear only for the first account. Entries already marked sent
        // show as PENDING, since neverSent applies only to unsent ones.
        return load(key(chainId, proxyPath)).filter { it.from?.equals(from, ignoreCase = true) ?: firstAccount }
            .map { e ->
                TxRecord(e.txid, e.time, incoming = false, kind = TxKind.valueOf(e.kind),
                    amount = BigInteger(e.amount), counterparty = e.to,
                    status = if (neverSent(chainId, e, now)) RecordStatus.FAILED else RecordStatus.PENDING,
                    localOnly = true)
            }
    }

    /** A send-address suggestion: the address, when it was last used and how often. */
    data class Recipient(val address: String, val lastUsed: Long, val count: Int)

    /** Unique recipients sent to on this chain+network, across sender accounts, most recently
     * used first. Spellings of one 0x address that differ only in case collapse to one entry.
     * Records resolved as never sent are excluded. */
    fun recipients(chainId: String, proxyPath: String): List<Recipient> {
        val now = System.currentTimeMillis()
        val unique = LinkedHashMap<String, Recipient>()
        load(key(chainId, proxyPath)).forEach { if (!neverSent(chainId, it, now)) {
            // Only 0x addresses fold case, and other formats keep their spelling. The first
            // spelling seen, the newest, is the one shown.
            val k = if (it.to.startsWith("0x")) it.to.lowercase() else it.to
            unique[k] = unique[k]?.copy(lastUsed = maxOf(unique[k]!!.lastUsed, it.time), count = unique[k]!!.count + 1)
                ?: Recipient(it.to, it.time, 1)
        } }
        return unique.values.sortedByDescending { it.lastUsed }
    }

    /** Drop every record. */
    fun clear() {
        // Removes the logs of every chain and network, not just one.
        prefs.edit().clear().commit()
    }
}
