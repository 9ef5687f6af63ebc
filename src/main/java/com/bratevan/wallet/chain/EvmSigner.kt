/*
 * Turns an EvmParams plus a native value into a signed legacy transaction returned as 0x-prefixed
 * hex, and txHash derives the transaction id from that same raw hex. Empty calldata produces a
 * plain transfer; otherwise the data goes into a generic contract call.
 */
package com.bratevan.wallet.chain

import com.google.protobuf.ByteString
import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import wallet.core.java.AnySigner
import wallet.core.jni.CoinType
import wallet.core.jni.Hash
import wallet.core.jni.PrivateKey
import wallet.core.jni.proto.Ethereum
import java.io.IOException
import java.math.BigInteger

/**
 * Builds and signs legacy EVM transactions through Wallet Core's AnySigner.
 */
internal object EvmSigner {
    /**
     * Every numeric field goes to the signer as a byte string from TxCodec.minimalBytes.
     */
    private fun bs(v: BigInteger) = ByteString.copyFrom(TxCodec.minimalBytes(v))

    @Throws(ChainException::class, IOException::class)
    fun sign(coin: CoinType, chainId: Long, p: EvmParams, nativeValue: BigInteger, key: PrivateKey): String {
        val tx = Ethereum.Transaction.newBuilder()
        // Both branches carry nativeValue, which the adapter sets to zero for USDT sends.
        if (p.dataHex.isEmpty()) {
            tx.setTransfer(Ethereum.Transaction.Transfer.newBuilder().setAmount(bs(nativeValue)))
        } else {
            tx.setContractGeneric(
                Ethereum.Transaction.ContractGeneric.newBuilder()
                    .setAmount(bs(nativeValue))
                    .setData(ByteString.copyFrom(TxCodec.hexToBytes(p.dataHex)))
            )
        }
        // The chain id binds the signature to one network, and Legacy mode uses the single
        // gasPrice field with no EIP-1559 fee fields.
        val input = Ethereum.SigningInput.newBuilder()
            .setChainId(bs(BigInteger.valueOf(chainId)))
            .setNonce(bs(p.nonce))
            .setTxMode(Ethereum.TransactionMode.Legacy)
            .setGasPrice(bs(p.gasPrice))
            .setGasLimit(bs(p.gasLimit))
            .setToAddress(p.callTo)
            .setPrivateKey(ByteString.copyFrom(key.data()))
            .setTransaction(tx)
            .build()
        val out = AnySigner.sign(input, coin, Ethereum.SigningOutput.parser())
        // A non-empty signer error becomes a ChainException; otherwise encoded holds the complete
        // signed transaction.
        if (out.errorMessage.isNotEmpty()) throw ChainException(Txt.t(R.string.err_sign, out.errorMessage))
        return "0x" + TxCodec.bytesToHex(out.encoded.toByteArray())
    }

    /** txid = keccak256(raw); compared with the node's eth_sendRawTransaction response. */
    @Throws(IOException::class)
    fun txHash(rawHex: String) = "0x" + TxCodec.bytesToHex(Hash.keccak256(TxCodec.hexToBytes(rawHex)))
}
