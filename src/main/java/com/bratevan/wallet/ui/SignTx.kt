/*
 * Derives the account's key from the vault seed, checks that its address matches the sender,
 * signs, and records the result as unsent before returning it and storing it in saved. A null
 * account fails with the same address-mismatch error.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SignedTx
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.Credential
import kotlin.jvm.internal.Ref
import wallet.core.jni.HDWallet

fun WalletViewModel.signTx(
    account: Int?,
    cred: Credential,
    p: PreparedTx,
    saved: Ref.ObjectRef<SignedTx?>,
    ): SignedTx {
    if (account == null) {
            throw ChainException(Txt.t(R.string.err_address_mismatch))
        }
    val key = vault.open(cred).let { seed ->
            val wallet = HDWallet(seed, "")
            p.chain.privateKey(wallet, account)
        }
    val derived = p.chain.coinType.deriveAddress(key)
    // Letter case is ignored, so addresses that differ only in case still match.
    if (!derived.equals(p.from, ignoreCase = true)) {
            throw ChainException(Txt.t(R.string.err_address_mismatch))
        }

    val signed = p.chain.sign(client, p, key)
    // Recorded as unsent before it is handed back.
    sentStore.addUnsent(p, signed)
    saved.element = signed
    return signed
}
