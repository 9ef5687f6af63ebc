package com.bratevan.wallet.chain

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.net.ProxyClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import wallet.core.jni.PrivateKey
import java.io.IOException
import java.math.BigInteger

// Shared JSON-RPC logic for EVM chains; subclasses supply the network and coin type.
internal abstract class EvmAdapter : ChainAdapter {
    override val nativeDecimals = 18

    @Throws(JSONException::class)
    protected fun rpc(id: Int, method: String, params: JSONArray) =
        JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params)

    override fun fetchBalances(client: ProxyClient, address: String): Balances {
        // ABI encoding takes the address without 0x, while eth_getBalance takes it as given.
        val bareAddress = address.removePrefix("0x")
        val batch = JSONArray()
            .put(rpc(1, "eth_getBalance", JSONArray().put(address).put("latest")))
            .put(rpc(2, "eth_call", JSONArray()
                .put(JSONObject().put("to", network.usdtContract)
                    .put("data", "0x70a08231" + Codec.abiAddress(bareAddress)))
                .put("latest")))
        val r = Codec.parseRpcBatch(client.post(network.proxyPath, batch.toString()))
        // A missing result aborts the call instead of showing a zero balance.
        val nativeWei = r[1]?.let { Codec.hexToUint(it) }
            ?: throw ChainException(Txt.t(R.string.err_incomplete))
        val usdt = r[2]?.let { Codec.hexToUint(it) }
            ?: throw ChainException(Txt.t(R.string.err_incomplete))
        return Balances(nativeWei, usdt)
    }

    private fun prepare(
        client: ProxyClient,
        from: String,
        kind: TxKind,
        to: String,
        amount: BigInteger,
        callTo: String,
        dataHex: String,
        value: BigInteger,
    ): PreparedTx {
        val tx = JSONObject().put("from", from).put("to", callTo)
        if (dataHex.isNotEmpty()) tx.put("data", "0x$dataHex")
        if (value.signum() > 0) tx.put("value", "0x${value.toString(16)}")

        val batch = JSONArray()
            .put(rpc(1, "eth_getTransactionCount", JSONArray().put(from).put("pending")))
            .put(rpc(2, "eth_gasPrice", JSONArray()))
            .put(rpc(3, "eth_estimateGas", JSONArray().put(tx)))
        val r = try {
            Codec.parseRpcBatch(client.post(network.proxyPath, batch.toString()))
        } catch (e: ChainException) {
            // Any failed USDT estimate gets a message naming the native coin and drops the node's
            // text. Native failures keep the node's message.
            throw ChainException(
                if (kind == TxKind.USDT) Txt.t(R.string.err_estimate_usdt, nativeSymbol)
                else Txt.t(R.string.err_estimate, e.message)
            )
        }
        val nonce = Codec.hexToUint(r[1]!!)
        // Truncating integer math, so 20 gwei becomes 22 gwei, and 15 wei becomes 16 wei rather
        // than 16.5.
        val gasPrice = Codec.hexToUint(r[2]!!).multiply(BigInteger.valueOf(11)).divide(BigInteger.TEN)  // +10%
        val estimate = Codec.hexToUint(r[3]!!)
        // Contract calls get headroom on the limit; plain transfers use the node's estimate as is.
        val gasLimit = if (dataHex.isEmpty()) estimate else estimate.multiply(BigInteger.valueOf(12)).divide(BigInteger.TEN)  // +20%

        // The expected fee uses the raw estimate, while the cap uses the padded limit. With an
        // estimate of 50000 and a limit of 60000 at 22 gwei, the fee is 1.1e15 wei and the cap is
        // 1.32e15 wei.
        val feeWei = estimate.multiply(gasPrice)
        val feeCapWei = gasLimit.multiply(gasPrice)  // upper bound: full gas limit at the chosen price

        val evm = EvmParams(nonce, gasPrice, gasLimit, callTo, dataHex)
        return PreparedTx(this, kind, from, to, amount, feeWei, feeCapWei, evm = evm)
    }

    override fun prepareTransfer(client: ProxyClient, from: String, to: String, kind: TxKind, amount: BigInteger): PreparedTx =
        when (kind) {
            // A token send carries zero native value. The recipient and amount travel only in the
            // calldata.
            TxKind.USDT -> prepare(
                client, from, kind, to, amount, network.usdtContract,
                TxCodec.transferData(to.removePrefix("0x"), amount), BigInteger.ZERO
            )
            // A native send calls the recipient directly, with no calldata and value equal to the
            // amount.
            TxKind.NATIVE -> prepare(client, from, kind, to, amount, to, "", amount)
        }

    @Throws(ChainException::class, IOException::class)
    override fun sign(client: ProxyClient, tx: PreparedTx, key: PrivateKey): SignedTx {
        val raw = EvmSigner.sign(
            coinType, network.chainId, requireNotNull(tx.evm),
            if (tx.kind == TxKind.NATIVE) tx.amount else BigInteger.ZERO, key)
        return SignedTx(raw, EvmSigner.txHash(raw))
    }

    override fun broadcast(client: ProxyClient, signed: SignedTx): String {
        val batch = JSONArray().put(rpc(1, "eth_sendRawTransaction", JSONArray().put(signed.raw)))
        val r = try {
            Codec.parseRpcBatch(client.post(network.proxyPath, batch.toString()))
        } catch (e: NetworkUncertainException) {
            // Kept ahead of the ChainException branch so an uncertain send is rethrown unchanged,
            // never treated as rejected or already known.
            throw e  // unreachable is not rejected — must propagate
        } catch (e: ChainException) {
            if (!TxCodec.evmAlreadyKnown(e.message)) throw e
            // The local hash is returned because the rejection carries no txid.
            return signed.txid  // the node already has this exact signed transaction
        }
        // No result after a send may still mean it was accepted, so this is reported as uncertain
        // rather than failed.
        val txid = r[1] ?: throw NetworkUncertainException(Txt.t(R.string.err_incomplete))
        // If the node reports a different hash, the locally computed one is returned.
        return if (txid.equals(signed.txid, ignoreCase = true)) txid else signed.txid
    }

    override fun isKnown(client: ProxyClient, txid: String): Boolean {
        val batch = JSONArray().put(rpc(1, "eth_getTransactionByHash", JSONArray().put(txid)))
        val item = JSONArray(client.post(network.proxyPath, batch.toString())).getJSONObject(0)
        if (item.has("error")) throw ChainException(Txt.t(R.string.err_tx_query))
        // A null result means the node does not know the transaction.
        val tx = if (item.isNull("result")) null else item.get("result").toString()
        return TxCodec.evmTxKnown(tx)
    }

    override fun txStatus(client: ProxyClient, txid: String): TxStatus {
        val batch = JSONArray().put(rpc(1, "eth_getTransactionReceipt", JSONArray().put(txid)))
        val item = JSONArray(client.post(network.proxyPath, batch.toString())).getJSONObject(0)
        if (item.has("error")) throw ChainException(Txt.t(R.string.err_tx_query))
        // A pending transaction has no receipt, so the literal "null" is passed on for parsing.
        val json = if (item.isNull("result")) "null" else item.getJSONObject("result").toString()
        return TxCodec.parseEvmReceipt(json)
    }
}
