/*
 * Hand-encodes TRON Transaction.raw_data protobuf bytes for TRC-20 calls and native TRX transfers.
 * Each builder encodes the innermost contract message first. It then wraps those bytes in a
 * google.protobuf.Any with a type URL, and wraps that in a Contract with a numeric type. Finally
 * it writes the reference block, expiration, contract and timestamp into raw_data, with Ref
 * supplying the reference block bytes.
 */
package com.bratevan.wallet.chain

import java.io.ByteArrayOutputStream
import java.math.BigInteger

/**
 * Minimal protobuf writer that serialises TRON `Transaction.raw_data` by hand.
 */
object TronRaw {

    /**
     * Writes an unsigned base-128 varint, low seven bits first, setting the high bit on every byte
     * but the last; for example 300 becomes 0xAC 0x02. Negative values fail the require, so every
     * timestamp, amount and limit must be non-negative.
     */
    private fun varint(out: ByteArrayOutputStream, value: Long) {
        require(value >= 0)
        var v = value
        do {
            var b = (v and 0x7F).toInt(); v = v ushr 7
            if (v != 0L) b = b or 0x80
            out.write(b)
        } while (v != 0L)
    }

    /**
     * Writes a length-delimited field: the tag (field number shifted left three, or'd with wire
     * type 2), the byte count as a varint, then the bytes; field 11 gives tag 0x5A.
     */
    private fun bytesField(out: ByteArrayOutputStream, field: Int, data: ByteArray) {
        varint(out, (field.toLong() shl 3) or 2L)   // wire type 2
        varint(out, data.size.toLong())
        out.write(data)
    }

    /**
     * The tag carries wire type 0, so field 18 gives tag 144, encoded as 0x90 0x01.
     */
    private fun intField(out: ByteArrayOutputStream, field: Int, v: Long) {
        varint(out, field.toLong() shl 3)           // wire type 0
        varint(out, v)
    }

    /** `a9059cbb` selector calldata: 32-byte word `0x41..` address, uint256 amount. */
    fun transferData(toHex41: String, amount: BigInteger): ByteArray {
        // The address must be 42 hex characters starting with 41. The prefix is dropped and the
        // remaining 40 characters (20 bytes) are left-padded to a 32-byte word. The amount is
        // padded the same way, and the bit-length check keeps it within one word, giving 4 + 32 +
        // 32 = 68 bytes.
        require(toHex41.length == 42 && toHex41.startsWith("41"))
        val to = toHex41.substring(2).padStart(64, '0')
        require(amount.signum() >= 0)
        require(amount.bitLength() <= 256)
        val data = "a9059cbb" + to + amount.toString(16).padStart(64, '0')
        return TxCodec.hexToBytes(data)
    }

    fun trc20Transfer(
        ownerHex41: String, contractHex41: String, toHex41: String, amount: BigInteger,
        ref: Ref, expiration: Long, timestamp: Long, feeLimit: Long,
    ): ByteArray = trigger(ownerHex41, contractHex41, transferData(toHex41, amount),
        ref, expiration, timestamp, feeLimit)

    /** Native TRX send — TransferContract wrapped in Any + Contract + Transaction.raw_data. */
    fun trxTransfer(
        ownerHex41: String, toHex41: String, amountSun: Long,
        ref: Ref, expiration: Long, timestamp: Long,
    ): ByteArray {
        require(amountSun > 0)
        // TransferContract { bytes owner=1; bytes to=2; int64 amount=3 }
        val tc = ByteArrayOutputStream()
        bytesField(tc, 1, TxCodec.hexToBytes(ownerHex41))
        bytesField(tc, 2, TxCodec.hexToBytes(toHex41))
        intField(tc, 3, amountSun)

        val any = ByteArrayOutputStream()
        bytesField(any, 1, "type.googleapis.com/protocol.TransferContract".toByteArray())
        bytesField(any, 2, tc.toByteArray())

        // Contract { enum type=1; Any parameter=2 } — TransferContract is slot 1
        val contract = ByteArrayOutputStream()
        intField(contract, 1, 1)
        bytesField(contract, 2, any.toByteArray())

        val raw = ByteArrayOutputStream()
        bytesField(raw, 1, ref.bytes)
        bytesField(raw, 4, ref.hash)
        intField(raw, 8, expiration)
        bytesField(raw, 11, contract.toByteArray())
        intField(raw, 14, timestamp)
        return raw.toByteArray()
    }

    /** TriggerSmartContract inner, wrapped in Any + Contract + Transaction.raw_data. */
    fun trigger(
        ownerHex41: String, contractHex41: String, data: ByteArray,
        ref: Ref, expiration: Long, timestamp: Long, feeLimit: Long,
    ): ByteArray {
        // TriggerSmartContract { bytes owner=1; bytes contract=2; bytes data=4 }
        val tc = ByteArrayOutputStream()
        bytesField(tc, 1, TxCodec.hexToBytes(ownerHex41))
        bytesField(tc, 2, TxCodec.hexToBytes(contractHex41))
        bytesField(tc, 4, data)

        // google.protobuf.Any { string type_url=1; bytes value=2 }
        val any = ByteArrayOutputStream()
        bytesField(any, 1, "type.googleapis.com/protocol.TriggerSmartContract".toByteArray())
        bytesField(any, 2, tc.toByteArray())

        // Contract { enum type=1; Any parameter=2 }
        val contract = ByteArrayOutputStream()
        intField(contract, 1, 31)   // TriggerSmartContract
        bytesField(contract, 2, any.toByteArray())

        // Transaction.raw_data
        val raw = ByteArrayOutputStream()
        // Fields go in ascending number order, the same as in trxTransfer but with fee limit 18
        // added last; the output bytes depend on this exact order.
        bytesField(raw, 1, ref.bytes)
        bytesField(raw, 4, ref.hash)
        intField(raw, 8, expiration)
        bytesField(raw, 11, contract.toByteArray())
        intField(raw, 14, timestamp)
        intField(raw, 18, feeLimit)
        return raw.toByteArray()
    }

    class Ref(val bytes: ByteArray, val hash: ByteArray) {
        companion object {
            /** Reference block: low two bytes of the number and bytes 8..16 of the block id. */
            fun fromBlock(blockIdHex: String, number: Long): Ref {
                // Example: block number 300 (0x012C) gives bytes 0x01 0x2C, and the hash is the
                // eight bytes at offsets 8 to 15 of the 32-byte id.
                val idBytes = TxCodec.hexToBytes(blockIdHex)
                require(idBytes.size == 32) { "bad block id" }
                return Ref(
                    bytes = byteArrayOf(((number shr 8) and 0xFF).toByte(), (number and 0xFF).toByte()),
                    hash = idBytes.copyOfRange(8, 16),
                )
            }
        }
    }
}
