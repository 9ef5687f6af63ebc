package com.bratevan.wallet.chain

import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import com.bratevan.wallet.net.ProxyClient
import org.json.JSONArray
import wallet.core.jni.CoinType

/**
 * Ethereum (ERC20 USDT, 6 decimals), native ETH. Same keys and addresses as BSC (coin 60).
 */
object EthereumAdapter : EvmAdapter() {
    override val id = "ethereum"
    override val networkName = "Ethereum"
    override val tokenStandard = "ERC20"
    override val nativeSymbol = "ETH"
    override val coinType: CoinType = CoinType.ETHEREUM
    override val bip44Coin = 60

    override val mainnet = NetworkConfig(
        R.string.net_eth_main, "/evm/eth-mainnet",
        "0xdAC17F958D2ee523a2206206994597C13D831ec7", 6,
        "https://etherscan.io/address/", "https://etherscan.io/tx/", false,
        chainId = 1,
    )
    override val testnet = NetworkConfig(
        R.string.net_sepolia, "/evm/eth-sepolia",
        "0xaA8E23Fb1079EA71e0a56F48a2aA51851D8433D0", 6,
        "https://sepolia.etherscan.io/address/", "https://sepolia.etherscan.io/tx/", true,
        chainId = 11155111,
    )

    /** USDT transfers of the recent blocks, from the Transfer logs. */
    override fun fetchHistory(client: ProxyClient, address: String): List<TxRecord> {
        val head = Codec.parseRpcBatch(
            client.post(network.proxyPath, JSONArray().put(rpc(1, "eth_blockNumber", JSONArray())).toString())
        )[1] ?: throw ChainException(Txt.t(R.string.err_incomplete))
        return fetchRecentUsdtLogs(client, address, Codec.hexToUint(head).toLong())
    }
}
