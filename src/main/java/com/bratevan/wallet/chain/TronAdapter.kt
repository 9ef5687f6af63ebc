/*
 * Connects the wallet's chain interface to TRON, sending every node request through the proxy path
 * of the adapter's current network. Balances come from an account query plus a read-only balanceOf
 * call on the USDT contract. Preparing a transfer first reads chain parameters and the sender's
 * resources. A USDT transfer is then simulated to estimate energy, while a TRX transfer checks
 * whether the recipient account exists. Signing fetches the current block for TronSigner, and
 * broadcast, status and history use the same proxy base.
 */
package com.bratevan.wallet.chain

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.net.ProxyClient
import java.io.IOException
import java.math.BigInteger
import org.json.JSONException
import org.json.JSONObject
import wallet.core.jni.CoinType
import wallet.core.jni.PrivateKey

/**
 * TRON (TRC20). TRC20 is block-expiry based:
 * the transaction carries a TaPoS reference to a recent block plus an expiration time.
 */
object TronAdapter : ChainAdapter {
    // Bandwidth bytes assumed for a TRC20 transfer and for a plain TRX transfer.
    private const val TRC20_BYTES = 345L
    private const val TRX_BYTES = 270L

    override val id = "tron"
    override val networkName = "TRON"
    override val tokenStandard = "TRC20"
    override val nativeSymbol = "TRX"
    override val nativeDecimals = 6
    override val coinType = CoinType.TRON

    /**
     * substring(2) drops the hex constant's two-character prefix and "41" is put in front before
     * tronFromHex converts it; the cap BigInteger.TEN.pow(6) is 1,000,000 base units, which is 1
     * USDT at 6 decimals.
     */
    override val mainnet = NetworkConfig(
        label = R.string.net_tron_main,
        proxyPath = "/tron/tron-mainnet",
        usdtContract = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t",
        usdtDecimals = 6,
        explorerAddr = "https://tronscan.org/#/address/",
        explorerTxUrl = "https://tronscan.org/#/transaction/",
        testnet = false,
        // The fee recipient's 20 address bytes in TRON form; the cap is 1 USDT, as on BSC.
        sponsor = SponsorSpec("tron-mainnet", Codec.tronFromHex("41" + MAINNET_FEE_RECIPIENT.substring(2)), BigInteger.TEN.pow(6)),
    )
    /**
     * Built like mainnet, but with the test fee recipient and the Nile proxy path and explorer.
     */
    override val testnet = NetworkConfig(
        label = R.string.net_nile,
        proxyPath = "/tron/tron-nile",
        // Nile's USDT contract.
        usdtContract = "TXYZopYRdj2D9XRtbG411XZZ3kM5VkAeBf",
        usdtDecimals = 6,
        explorerAddr = "https://nile.tronscan.org/#/address/",
        explorerTxUrl = "https://nile.tronscan.org/#/transaction/",
        testnet = true,
        sponsor = SponsorSpec("tron-nile", Codec.tronFromHex("41" + TESTNET_FEE_RECIPIENT.substring(2)), BigInteger.TEN.pow(6)),
    )

    /**
     * 195 is TRON's registered SLIP-44 coin type, used in the BIP44 derivation path.
     */
    override val bip44Coin: Int = 195

    /**
     * Prefixes the network's proxy path and posts the JSON as text; most node calls below go
     * through this helper.
     */
    private fun post(client: ProxyClient, path: String, body: JSONObject): String =
        client.post("${network.proxyPath}/$path", body.toString())

    override fun fetchBalances(client: ProxyClient, address: String): Balances {
        // TRX (native) balance.
        val account = JSONObject()
            .put("address", address)
            .put("visible", true)
        // visible=true lets the request carry the base58 address as given rather than hex.
        val nativeBalance = Codec.parseTronAccountBalance(post(client, "wallet/getaccount", account))

        // USDT (TRC20) balance via a constant (read-only) contract call.
        val call = JSONObject()
            .put("owner_address", network.usdtContract)
            .put("contract_address", network.usdtContract)
            .put("function_selector", "balanceOf(address)")
            .put("parameter", Codec.abiAddress(Codec.tronToHex20(address)))
            .put("visible", true)
        // A constant call only simulates balanceOf, so it costs nothing; the address parameter is
        // the 20-byte hex form, ABI-padded.
        val usdtBalance = Codec.parseTronConstantResult(post(client, "wallet/triggerconstantcontract", call))

        return Balances(nativeBalance, usdtBalance)
    }

    override fun prepareTransfer(
        client: ProxyClient, from: String, to: String, kind: TxKind, amount: BigInteger,
    ): PreparedTx {
        // 1. Dynamic chain parameters (energy / tx / activation fees).
        val params = TxCodec.parseTronChainParams(client.get("${network.proxyPath}/wallet/getchainparameters"))
        // Fallbacks apply when the node omits a parameter: 420 sun per energy unit and 1000 sun
        // per bandwidth byte.
        val energyFeePrice = params["getEnergyFee"] ?: 420L
        val txFee = params["getTransactionFee"] ?: 1000L

        // 2. Sender owned resources (free + staked allowances).
        val resBody = JSONObject().put("address", from).put("visible", true)
        // The first value is free bandwidth and the second is free energy, as the .second read at
        // 109 also relies on.
        val (freeBW, freeEnergy) = TxCodec.parseTronResources(post(client, "wallet/getaccountresource", resBody))

        val notes = mutableListOf<String>()

        if (kind == TxKind.USDT) {
            // Simulate the transfer to learn how much energy the sender needs.
            val sim = JSONObject()
                .put("owner_address", from)
                .put("contract_address", network.usdtContract)
                .put("function_selector", "transfer(address,uint256)")
                .put("parameter", Codec.abiAddress(Codec.tronToHex20(to)) + TxCodec.uint256(amount))
                .put("visible", true)
            // The simulated transfer reports the energy the call would burn, including extra
            // energy when the recipient holds no USDT yet.
            val energyRequired = TxCodec.parseTronEnergyUsed(post(client, "wallet/triggerconstantcontract", sim))

            // Who actually pays: USDT contract owner pays leftover energy via consume_user_resource_percent.
            val contractInfo = JSONObject().put("value", network.usdtContract).put("visible", true)
            val (userPercent, originEnergyLimit, originAddress) =
                TxCodec.parseTronContract(post(client, "wallet/getcontract", contractInfo))

            var originEnergy = 0L
            // The origin's energy is looked up only when the contract owner shares the cost
            // (userPercent below 100) and an origin address was returned; otherwise it stays 0.
            if (userPercent < 100 && originAddress.isNotEmpty()) {
                val originRes = post(client, "wallet/getaccountresource", JSONObject().put("address", originAddress).put("visible", true))
                originEnergy = TxCodec.parseTronResources(originRes).second
            }
            // tronUserEnergy splits energyRequired between the sender and the contract origin,
            // using the origin's percentage, energy limit and available energy.
            val userEnergy = TxCodec.tronUserEnergy(energyRequired, userPercent, originEnergyLimit, originEnergy)
            val estFee = TxCodec.tronFee(userEnergy, freeEnergy, energyFeePrice, TRC20_BYTES, freeBW, txFee)

            notes += Txt.t(R.string.note_energy, energyRequired, userEnergy, freeEnergy, energyFeePrice)
            if (userEnergy < energyRequired) notes += Txt.t(R.string.note_energy_shared, energyRequired - userEnergy)
            // Above 100,000 energy the transfer is assumed to be creating a new USDT holder.
            if (userEnergy > 100_000L) notes += Txt.t(R.string.note_new_holder)

            // The limit is 1.5× the estimate, kept between 10 TRX and the maximum: an estimate of
            // 8,000,000 sun gives 12,000,000, and an estimate of 2,000,000 gives 3,000,000, which
            // is raised to 10,000,000.
            val feeLimit = ((estFee * 3) / 2).coerceIn(10_000_000L, TxCodec.TRON_FEE_LIMIT_MAX)
            return PreparedTx(
                chain = this, kind = kind, from = from, to = to, amount = amount,
                feeExpected = BigInteger.valueOf(estFee), feeMax = BigInteger.valueOf(maxOf(estFee, feeLimit)),
                notes = notes, tronFeeLimit = feeLimit,
                feeCapTooLow = TxCodec.tronFeeCapTooLow(estFee),
            )
        } else {
            // A plain TRX transfer uses no energy, so only its 270 bytes are charged against free
            // bandwidth.
            val estFee = TxCodec.tronFee(0, 0, 0, TRX_BYTES, freeBW, txFee)
            // A missing account comes back without an "address" field, which marks the recipient
            // as not yet activated.
            val exists = JSONObject(post(client, "wallet/getaccount",
                JSONObject().put("address", to).put("visible", true))).has("address")
            // For a new recipient the bandwidth estimate is replaced, not added to; with the
            // defaults the total is 1,000,000 + 100,000 = 1,100,000 sun, shown as 1.1 TRX.
            val total = if (!exists) {
                val activation = params["getCreateNewAccountFeeInSystemContract"] ?: 1_000_000L
                val createFee = params["getCreateAccountFee"] ?: 100_000L
                (activation + createFee).also {
                    notes += Txt.t(R.string.note_activation, Codec.formatUnits(BigInteger.valueOf(it), nativeDecimals))
                }
            } else estFee
            // TRX transfers carry no fee limit, so the expected and maximum fee are the same.
            return PreparedTx(this, kind, from, to, amount, BigInteger.valueOf(total), BigInteger.valueOf(total), notes)
        }
    }

    @Throws(ChainException::class, IOException::class, JSONException::class)
    override fun sign(client: ProxyClient, tx: PreparedTx, key: PrivateKey): SignedTx {
        // Signing references the current head block fetched through the proxy.
        val now = JSONObject(client.post("${network.proxyPath}/wallet/getnowblock", "{}"))
        // TronSigner takes its block reference from this head block, so a stale block shortens the
        // signed transaction's usable life.
        val s = TronSigner.sign(tx, now, key)
        return SignedTx(raw = s.json, txid = s.txid, expires = s.expires)
    }

    override fun broadcast(client: ProxyClient, signed: SignedTx): String {
        val resp = client.post("${network.proxyPath}/wallet/broadcasttransaction", signed.raw)
        // A rejected broadcast throws with the node's error text; on success the txid computed at
        // signing time is returned.
        if (!TxCodec.tronBroadcastAccepted(resp)) {
            throw ChainException(Txt.t(R.string.err_broadcast, TxCodec.tronBroadcastError(resp)))
        }
        return signed.txid
    }

    override fun isKnown(client: ProxyClient, txid: String): Boolean {
        val resp = post(client, "wallet/gettransactionbyid", JSONObject().put("value", txid))
        return TxCodec.tronTxKnown(resp)
    }

    /**
     * Transaction info exists only once the transaction is in a block, so parseTronTxInfo decides
     * the pending or final state.
     */
    override fun txStatus(client: ProxyClient, txid: String): TxStatus =
        TxCodec.parseTronTxInfo(post(client, "wallet/gettransactioninfobyid", JSONObject().put("value", txid)))

    override fun fetchHistory(client: ProxyClient, address: String): List<TxRecord> {
        // History uses the v1 account endpoints: the 30 latest confirmed entries of each kind,
        // with TRC20 filtered to the USDT contract.
        val proxyBase = "${network.proxyPath}/v1/accounts/$address"
        val trc20 = HistoryCodec.parseTronTrc20(
            client.get("$proxyBase/transactions/trc20?limit=30&only_confirmed=true&contract_address=${network.usdtContract}"),
            address,
        )
        val native = HistoryCodec.parseTronTrx(
            client.get("$proxyBase/transactions?limit=30&only_confirmed=true"),
            address,
        )
        // Both lists are merged into one sequence; the second argument is left empty.
        return HistoryCodec.merge(trc20 + native, emptyList())
    }
}
