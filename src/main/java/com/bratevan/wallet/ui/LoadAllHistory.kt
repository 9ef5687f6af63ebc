/*
 * Builds the wallet's combined history by visiting each address in order: drain sponsored history
 * when the network has a sponsor, read locally stored sends, fetch on-chain history, merge the
 * two, then refresh the status of some local-only records. Every I/O step runs on the IO
 * dispatcher. A failed on-chain fetch only adds an error string for that chain. Rows from all
 * chains are tagged with their chain and sorted together. The view model receives the sorted
 * history, the errors and a cleared busy flag.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.HistoryCodec
import com.bratevan.wallet.chain.RecordStatus
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.ChainAddress

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Load history for all chains, merged and sorted in descending order. */
internal class LoadAllHistory(
    private val addresses: List<ChainAddress>,
    private val model: WalletViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val errors = ArrayList<String>()
        val out = ArrayList<ChainRecord>()
        for (ca in addresses) {
            // Sponsored-tx drain before any read; skipped if the network has no sponsor.
            if (ca.chain.network.sponsor != null) {
                withContext(Dispatchers.IO) {
                    syncSponsoredHistory(model, ca.chain, ca.chain.network.sponsor!!)
                }
            }
            // Fetch local history and chain history
            val localRecords =
                withContext(
                    Dispatchers.IO,
                ) {
                    SentHistoryLookup(model, ca.chain, ca)()
                }

            val onChainRecords =
                try {
                    withContext(Dispatchers.IO) {
                        ChainHistoryFetch(ca.chain, model, ca)()
                    }
                } catch (ce: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops, rather than being recorded
                    // as a chain query error.
                    throw ce
                } catch (t: Throwable) {
                    // The text is the token standard plus the ChainException message. Any other
                    // throwable, or a ChainException with a null message, gets the generic
                    // localized text.
                    errors.add("${ca.chain.tokenStandard}: ${(t as? ChainException)?.message ?: Txt.t(R.string.err_query_failed)}")
                    // With an empty on-chain list, the merge for this chain is built from the
                    // local records alone.
                    emptyList()
                }

            // Merge on-chain and local history
            val merged = HistoryCodec.merge(onChainRecords, localRecords)

            // Refresh the status of up to 10 local-only records whose hash is known;
            // a failed query leaves the record pending.
            val pending =
                merged
                    .filter { it.localOnly && it.hashKnown }
                    .take(10)
            val refreshed =
                if (pending.isEmpty()) {
                    merged
                } else {
                    val statuses =
                        pending.associate { rec ->
                            rec.txid to
                                try {
                                    // Queries run one at a time. Success and Failed map to final
                                    // statuses, and any other result stays PENDING.
                                    when (withContext(Dispatchers.IO) { TxStatusFetch(ca.chain, model, rec)() }) {
                                        is TxStatus.Success -> RecordStatus.SUCCESS
                                        is TxStatus.Failed -> RecordStatus.FAILED
                                        else -> RecordStatus.PENDING
                                    }
                                } catch (ce: CancellationException) {
                                    throw ce
                                } catch (_: Throwable) {
                                    RecordStatus.PENDING
                                }
                        }
                    // Records without a queried status are kept unchanged. If txids repeat,
                    // associate keeps the last status for that txid.
                    merged.map { r -> statuses[r.txid]?.let { r.copy(status = it) } ?: r }
                }

            out.addAll(refreshed.map { ChainRecord(ca.chain, it) })
        }
        // Sorts newest first, with txid descending as the tiebreak. For example, (7000,"a"),
        // (5000,"b"), (5000,"a") is already in final order.
        model.history =
            out.sortedWith(
                compareByDescending<ChainRecord> { it.record.timeMillis }
                    .thenByDescending { it.record.txid },
            )
        model.historyErrors = errors
        model.historyBusy = false
    }
}
