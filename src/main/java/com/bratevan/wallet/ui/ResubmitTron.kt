/*
 * Calls the given resubmit lambda in the caller's coroutine context and returns its Tron sponsor
 * result unchanged.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.TronSponsor

internal suspend fun resubmitTron(resubmit: () -> TronSponsor.Result) = resubmit()
