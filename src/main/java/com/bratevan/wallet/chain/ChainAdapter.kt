/*
 * Defines the contract that each chain adapter implements: fixed network metadata, offline key and
 * address handling through Trust Wallet Core's HDWallet, and network calls made through a
 * ProxyClient. The argument types set the send order: prepareTransfer produces a PreparedTx for
 * sign, and sign's SignedTx goes to broadcast, whose returned string can then be checked with
 * txStatus or isKnown.
 */
package com.bratevan.wallet.chain

import com.bratevan.wallet.net.ProxyClient
import java.io.IOException
import java.math.BigInteger
import org.json.JSONException
import wallet.core.jni.AnyAddress
import wallet.core.jni.CoinType
import wallet.core.jni.HDWallet
import wallet.core.jni.PrivateKey

interface ChainAdapter {
    val id: String
    val networkName: String
    val tokenStandard: String
    val nativeSymbol: String
    val coinType: CoinType
    val bip44Coin: Int
    val mainnet: NetworkConfig
    val testnet: NetworkConfig
    /**
     * Every network-dependent default, such as usdtDecimals, reads through this single switch.
     */
    val network: NetworkConfig get() = if (USE_TESTNET) testnet else mainnet
    val nativeDecimals: Int
    val usdtDecimals: Int get() = network.usdtDecimals
    val historyNote: String? get() = null

    // Pure / offline
    fun deriveAddress(wallet: HDWallet, account: Int = 0): String =
        coinType.deriveAddress(privateKey(wallet, account))

    /**
     * Both deriveAddress and this key use the same derivationPath, so an address and its signing
     * key stay paired for each account index.
     */
    fun privateKey(wallet: HDWallet, account: Int = 0): PrivateKey =
        wallet.getKey(coinType, derivationPath(account))

    /**
     * For bip44Coin 60 and account 3, this gives m/44'/60'/0'/0/3, with only the first three
     * levels hardened.
     */
    fun derivationPath(account: Int = 0): String = "m/44'/$bip44Coin'/0'/0/$account"

    fun isValidAddress(address: String): Boolean =
        AnyAddress.isValid(address.trim(), coinType) && !hasBadChecksum(address)

    /**
     * Returning false by default means validity rests on AnyAddress alone unless an adapter
     * overrides this.
     */
    fun hasBadChecksum(address: String): Boolean = false

    fun prepareTransfer(client: ProxyClient, from: String, to: String, kind: TxKind, amount: BigInteger): PreparedTx

    @Throws(ChainException::class, IOException::class, JSONException::class)
    fun sign(client: ProxyClient, tx: PreparedTx, key: PrivateKey): SignedTx

    // Network
    fun fetchBalances(client: ProxyClient, address: String): Balances
    fun fetchHistory(client: ProxyClient, address: String): List<TxRecord>
    fun broadcast(client: ProxyClient, signed: SignedTx): String
    fun txStatus(client: ProxyClient, txid: String): TxStatus
    // Whether the node knows the txid at all.
    fun isKnown(client: ProxyClient, txid: String): Boolean
}
