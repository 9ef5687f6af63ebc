package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.HistoryCodec
import com.bratevan.wallet.chain.RecordStatus
import com.bratevan.wallet.chain.TxRecord
import com.bratevan.wallet.chain.TxStatus
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.ChainAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads merged local and chain-backed history for all chain addresses.
 *
 * Iterates each [ChainAddress], fetches local then remote history, merges records, and
 * resolves status for still-pending locals.
 *
 * Sets [WalletViewModel] history, errors, and busy flag; records per-chain failures as
 * lines instead of throwing; only cancellation propagates.
 */
internal class LoadAllHistoryBlock(
  internal val addresses: List<ChainAddress>,
  internal val model: WalletViewModel,
) {
  internal suspend operator fun invoke() {
    val errors = mutableListOf<String>()
    val all = mutableListOf<ChainRecord>()
    for (ca in addresses) {
      val local = withContext(Dispatchers.IO) { loadLocalHistory(model, ca.chain, ca) }
      val remote = try {
        withContext(Dispatchers.IO) { fetchChainHistory(ca.chain, model, ca) }
      } catch (e: CancellationException) {
        // cancellation must reach the caller
        throw e
      } catch (t: Throwable) {
        // Only ChainException messages are shown; any other error gets the generic text, prefixed
        // by the chain's token standard.
        errors.add("${ca.chain.tokenStandard}: ${(t as? ChainException)?.message ?: Txt.t(R.string.err_query_failed)}")
        // A failed remote query still yields the merged local records for this chain.
        emptyList<TxRecord>()
      }

      var merged = HistoryCodec.merge(remote, local)
      // At most 10 local-only records per chain get a status query, which bounds network calls on
      // each load.
      val pending = merged.filter { it.localOnly }.take(10)
      if (pending.isNotEmpty()) {
        val statuses = pending.associate { h ->
          h.txid to runCatching {
            // Any failure but cancellation, or an unknown result, leaves the record PENDING, so one
            // bad lookup never drops or fails a record.
            withContext(Dispatchers.IO) { statusFor(ca.chain, model, h) }
          }.onFailure { if (it is CancellationException) throw it }.getOrNull().let { s ->
            when (s) {
              is TxStatus.Success -> RecordStatus.SUCCESS
              is TxStatus.Failed -> RecordStatus.FAILED
              else -> RecordStatus.PENDING
            }
          }
        }
        // Records not queried keep their merged status.
        merged = merged.map { r -> statuses[r.txid]?.let { r.copy(status = it) } ?: r }
      }
      all.addAll(merged.map { ChainRecord(ca.chain, it) })
    }
    // The model is updated once, after every chain is done; an empty error list clears earlier
    // errors.
    model.setHistory(all.sortedWith(historyComparator()))
    model.setHistoryErrors(errors)
    model.setHistoryBusy(false)
  }
}
