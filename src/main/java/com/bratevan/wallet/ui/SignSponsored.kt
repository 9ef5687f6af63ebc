/*
 * Fetches the sender's account nonce and the sponsored-call parameters, then checks them against
 * the quote, spec, sender, chain id and token contract. Only after that does it decrypt the key,
 * confirm it derives the sender address and sign. The result is filed as an unsent sponsored
 * entry, and its hex hash goes both into the caller's opHash reference and the return value.
 */
package com.bratevan.wallet.ui

import com.bratevan.wallet.R
import com.bratevan.wallet.chain.AaCodec
import com.bratevan.wallet.chain.AaVerify
import com.bratevan.wallet.chain.ChainException
import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.NetworkConfig
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.SponsorException
import com.bratevan.wallet.chain.SponsorSpec
import com.bratevan.wallet.chain.SponsoredTransfer
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.Credential
import com.bratevan.wallet.wallet.WalletService

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Build, verify and sign the call-set for a sponsored send. Verification runs before any
 * signing; the signed call-set is filed in the sent store as soon as it exists.
 */
internal suspend fun WalletViewModel.signSponsored(
    signingAccount: Account?, net: NetworkConfig, p: PreparedTx, q: FeeQuote,
    spec: SponsorSpec, cred: Credential, opHash: Ref.ObjectRef<String?>,
): Pair<JSONObject, String> {
    // Fails before any network request when no account is supplied.
    val acct = signingAccount ?: throw ChainException(Txt.t(R.string.err_address_mismatch))
    val nonce = SponsoredTransfer.accountNonce(client, net, p.from)
    val params = SponsoredTransfer.prepare(client, net, q)
    val verified = try {
        AaVerify.verify(params, q, spec, p.from, net.chainId, net.usdtContract, nonce)
    } catch (e: SponsorException) {
        throw ChainException(Txt.t(R.string.sponsor_check_failed, e.message))
    }
    // Without an auth item, the sponsored send is marked used before signing.
    if (verified.authItem == null) markSponsoredUsed(p.chain, p.from)

    val wallets = vault.openWallets(cred)
    val key = WalletService.signingKey(wallets, acct, p.chain)
    // The address match ignores case, and a key for another address never reaches signing.
    if (!p.chain.coinType.deriveAddress(key).equals(p.from, true))
        throw ChainException(Txt.t(R.string.err_address_mismatch))
    val signed = SponsoredTransfer.sign(verified, key)
    val hash = AaCodec.hexOf(verified.opHash)
    sentStore.addUnsentSponsored(p, hash, SponsoredTransfer.encodeRaw(q, signed), q.total)
    // Written only after the entry is filed, so the caller gets the hash under which it is stored.
    opHash.element = hash
    return signed to hash
}
