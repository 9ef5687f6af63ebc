/*
 * Signs a TRON transfer offline with Wallet Core. It rebuilds the reference block header from
 * block JSON and sets the timestamp and expiry. It then attaches a TRC-20 or native transfer
 * contract chosen by the transaction kind, and passes the transaction and key to AnySigner. The
 * signed JSON, its id as hex and the expiry come back together.
 */
package com.bratevan.wallet.chain

import com.google.protobuf.ByteString
import com.bratevan.wallet.R
import com.bratevan.wallet.i18n.Txt
import org.json.JSONObject
import wallet.core.java.AnySigner
import wallet.core.jni.CoinType
import wallet.core.jni.PrivateKey
import wallet.core.jni.proto.Tron

/**
 * Offline TRON signing via Wallet Core. The block header is rebuilt from the
 * supplied block JSON; TRC-20 and native TRX transfers are supported.
 */
object TronSigner {

    /**
     * Bundles the signed transaction JSON, its id in hex and the expiration that was set on it.
     */
    data class Signed(val json: String, val txid: String, val expires: Long)

    /** [nowBlock] is the block JSON; [key] is the derived secp256k1 key. */
    fun sign(tx: PreparedTx, nowBlock: JSONObject, key: PrivateKey): Signed {
        /**
         * Missing required keys make the org.json getters throw JSONException, so a malformed
         * block stops signing before anything is built.
         */
        val raw = nowBlock.getJSONObject("block_header").getJSONObject("raw_data")

        val header = Tron.BlockHeader.newBuilder()
            .setTimestamp(raw.getLong("timestamp"))
            .setTxTrieRoot(ByteString.copyFrom(TxCodec.hexToBytes(raw.optString("txTrieRoot"))))
            .setParentHash(ByteString.copyFrom(TxCodec.hexToBytes(raw.getString("parentHash"))))
            .setNumber(raw.getLong("number"))
            .setWitnessAddress(ByteString.copyFrom(TxCodec.hexToBytes(raw.getString("witness_address"))))
            .setVersion(raw.optInt("version", 0))
            .build()

        /**
         * The timestamp comes from the local clock while expiration comes from the block, so the
         * two can drift apart by clock skew.
         */
        val now = System.currentTimeMillis()
        val expiration = raw.getLong("timestamp") + TronSponsor.EXPIRY_MS   // relative to the block timestamp, not the local clock

        val tronTx = Tron.Transaction.newBuilder()
            .setTimestamp(now)
            .setExpiration(expiration)
            .setBlockHeader(header)

        /**
         * USDT sends the amount as the bytes from minimalBytes and sets the fee limit; NATIVE
         * needs the amount as a long.
         */
        when (tx.kind) {
            TxKind.USDT -> tronTx
                .setFeeLimit(tx.tronFeeLimit)
                .setTransferTrc20Contract(
                    Tron.TransferTRC20Contract.newBuilder()
                        .setContractAddress(tx.chain.network.usdtContract)
                        .setOwnerAddress(tx.from)
                        .setToAddress(tx.to)
                        .setAmount(ByteString.copyFrom(TxCodec.minimalBytes(tx.amount)))
                )

            TxKind.NATIVE -> tronTx.setTransfer(
                Tron.TransferContract.newBuilder()
                    .setOwnerAddress(tx.from)
                    .setToAddress(tx.to)
                    .setAmount(TronAmount.longValueExact(tx.amount))
            )
        }

        val input = Tron.SigningInput.newBuilder()
            .setTransaction(tronTx)
            .setPrivateKey(ByteString.copyFrom(key.data()))
            .build()

        val output = AnySigner.sign(input, CoinType.TRON, Tron.SigningOutput.parser())
        /**
         * A non-empty error from Wallet Core becomes a ChainException, so no unsigned output is
         * returned.
         */
        if (output.errorMessage.isNotEmpty()) throw ChainException(Txt.t(R.string.err_sign, output.errorMessage))

        return Signed(output.json, TxCodec.bytesToHex(output.id.toByteArray()), expiration)
    }
}
