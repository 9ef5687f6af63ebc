/*
 * Configures BNB Smart Chain as an EVM adapter, with a mainnet and a testnet config that each
 * carry the BEP20 USDT contract, explorer links, chain id and sponsor settings. Its history lookup
 * first reads the head block, then pages backwards through batched `nr_getAssetTransfers` calls,
 * collecting both USDT and native transfers sent and received by the address. Each batch holds
 * eight requests, from two pages times two categories times two directions. If any response in a
 * batch carries an error, everything collected so far is dropped and the recent USDT transfer logs
 * are returned instead.
 */
package com.bratevan.wallet.chain

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.net.ProxyClient
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject
import wallet.core.jni.CoinType

/**
 * BNB Smart Chain (BEP20 USDT), native BNB.
 */
object BscAdapter : EvmAdapter() {
    override val id = "bsc"
    override val networkName = "BNB Smart Chain"
    override val tokenStandard = "BEP20"
    override val nativeSymbol = "BNB"
    override val coinType: CoinType = CoinType.SMARTCHAIN

    /**
     * The inherited `network` property returns this config unless USE_TESTNET is true, in which
     * case it returns the testnet config below.
     */
    override val mainnet = NetworkConfig(
        R.string.net_bsc_main, "/evm/bsc-mainnet",
        "0x55d398326f99059fF775485246999027B3197955", 18,
        "https://bscscan.com/address/", "https://bscscan.com/tx/", false,
        chainId = 56,
        sponsor = SponsorSpec("bsc-mainnet", MAINNET_FEE_RECIPIENT, BigInteger.TEN.pow(18)),
    )
    override val testnet = NetworkConfig(
        R.string.net_bsc_test, "/evm/bsc-testnet",
        "0x337610d27c682E347C9cD60BD4b3b107C9d34dDd", 18,
        "https://testnet.bscscan.com/address/", "https://testnet.bscscan.com/tx/", true,
        chainId = 97,
        sponsor = SponsorSpec("bsc-testnet", TESTNET_FEE_RECIPIENT, BigInteger.TEN.pow(18)),
    )

    /**
     * With coin index 60, derivationPath(0) gives m/44'/60'/0'/0/0.
     */
    override val bip44Coin = 60

    override val historyNote: String get() = Txt.t(R.string.note_bsc_history)

    // History is paged backwards from the head with nodereal's `nr_getAssetTransfers`
    // in 100000-block windows, two windows per request. Any RPC error falls back to
    // the recent USDT transfer logs.
    private const val BSC_BATCHES = 7
    private const val PER_TICK   = 25                           // stop once we have enough to show
    /**
     * Results from every page are accumulated in `out` and are returned only when all batches
     * finish without an RPC error.
     */
    override fun fetchHistory(client: ProxyClient, address: String): List<TxRecord> {
        // The head is read outside the try block, so a failure here is not caught by the
        // ChainException fallback and propagates to the caller; entry 1 is read because the
        // request was sent with id 1.
        val head = Codec.hexToUint(
            Codec.parseRpcBatch(
                client.post(network.proxyPath, JSONArray().put(rpc(1, "eth_blockNumber", JSONArray())).toString())
            )[1] as String
        ).toLong()
        val out = mutableListOf<TxRecord>()
        var page = 0
        try {
            for (i in 0 until BSC_BATCHES) {
                // Only USDT records count toward PER_TICK, and the check runs before each batch,
                // so one batch can take the total past 25.
                if (out.count { it.kind == TxKind.USDT } >= PER_TICK) break
                val reqs = JSONArray()
                repeat(2) { _ -> // two 100k-block pages per body
                    val to = head - page * 100_000L
                    // Worked example with head 1,000,000: page 0 covers 900,001 to 1,000,000 and
                    // page 1 covers 800,001 to 900,000; coerceAtLeast stops `from` going below
                    // block 0.
                    val from = (to - 99_999).coerceAtLeast(0)
                    // This makes four requests per page: USDT or native transfers, each for the
                    // sending side and the receiving side.
                    for (usdt in listOf(true, false)) for (side in listOf("fromAddress", "toAddress")) {
                        val p = JSONObject()
                            .put(side, address).put("order", "desc").put("maxCount", "0x19")
                        if (usdt) p.put("category", JSONArray().put("20"))
                            .put("contractAddresses", JSONArray().put(network.usdtContract))
                        else p.put("category", JSONArray().put("external"))
                        // The first page is unbounded; later pages get an explicit block range.
                        if (page > 0) { p.put("fromBlock", "0x" + from.toString(16))
                        p.put("toBlock", "0x" + to.toString(16)) }
                        // Request ids run from 1 to 8 within each body, taken from the current
                        // array length.
                        reqs.put(rpc(reqs.length() + 1, "nr_getAssetTransfers", JSONArray().put(p)))
                    }
                    // `page` is not reset between batches, so seven batches reach back 14 pages,
                    // about 1,400,000 blocks.
                    page++
                }
                val resp = JSONArray(client.post(network.proxyPath, reqs.toString()))
                for (j in 0 until resp.length()) {
                    val item = resp.getJSONObject(j)
                    // A single failed sub-request aborts the whole history fetch through the catch
                    // below.
                    if (item.has("error"))
                        throw ChainException(item.getJSONObject("error").optString("message"))
                    out += HistoryCodec.parseNodeRealTransfers(item.getJSONObject("result"), address, network.usdtContract)
                }
            }
        } catch (e: ChainException) {
            // The head block already read is passed on, so the fallback does not need to query it
            // again.
            return fetchRecentUsdtLogs(client, address, head)
        }
        return HistoryCodec.merge(out, emptyList())
    }
}
