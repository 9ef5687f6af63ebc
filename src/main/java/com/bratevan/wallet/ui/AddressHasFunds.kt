package com.bratevan.wallet.ui

import com.bratevan.wallet.wallet.ChainAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Whether [address] holds any of the USDT or native-asset balance. Returns
 *  `null` when the balance lookup itself fails so the caller can treat it as
 *  "unknown" rather than "definitely empty". Balances are read on
 *  Dispatchers.IO. */
suspend fun addressHasFunds(address: ChainAddress, viewModel: WalletViewModel): Boolean? = try {
    val balances = withContext(Dispatchers.IO) { viewModel.fetchUsedBalances(address) }
    // Funded if either balance is strictly positive; zero or negative amounts in both mean empty,
    // returning false.
    balances.usdt.signum() > 0 || balances.native.signum() > 0
} catch (e: CancellationException) {
    throw e
} catch (_: Throwable) {
    null
}
