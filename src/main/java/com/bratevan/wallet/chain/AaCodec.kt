/*
 * Builds the hex calldata, hashes and signature form for ERC-4337 v0.7 UserOperations and EIP-7702
 * authorizations. Private helpers turn 0x-hex strings into bytes or BigIntegers and left-pad them
 * to 32-byte words. The encoders return unprefixed hex, while the hash functions concatenate bytes
 * and apply Keccak256 from wallet core. No state is kept between calls.
 */
package com.bratevan.wallet.chain

import org.json.JSONObject
import wallet.core.jni.Hash
import java.math.BigInteger

/**
 * ERC-4337 v0.7 and EIP-7702 encoding helpers, built on Keccak256 over plain
 * byte concatenations (no ABI codec).
 */
object AaCodec {

    // EntryPoint v0.7 address.
    const val ENTRYPOINT_V07 = "0x0000000071727De22E5E9d8BAf0edAc6f37da032"

    // Known delegate contract addresses (lowercase).
    val DELEGATES = setOf(
        "0x77021100bd87b7008e5e1989d0eb38555d0d0000",
        "0xec7fa69853cbafacf87b0967400f97fe0676e1ed",
    )

    private fun hex(b: ByteArray) = TxCodec.bytesToHex(b)
    /**
     * Null, empty or bare "0x" yields an empty array, and uint below maps the same inputs to zero.
     */
    private fun bytes(h: String?) = if (h.isNullOrEmpty() || h == "0x") ByteArray(0) else TxCodec.hexToBytes(h.removePrefix("0x"))
    private fun uint(h: String?) = if (h.isNullOrEmpty() || h == "0x") BigInteger.ZERO else BigInteger(h.removePrefix("0x"), 16)

    /**
     * Left-pads to 64 hex digits, one 32-byte word; longer input passes through unchanged.
     */
    private fun pad32(h: String) = h.padStart(64, '0')
    private fun word(n: BigInteger) = pad32(n.toString(16))
    private fun word(n: Long) = word(BigInteger.valueOf(n))
    private fun u256(n: BigInteger): ByteArray = TxCodec.hexToBytes(word(n))
    private fun addr32(a: String): ByteArray = TxCodec.hexToBytes(pad32(a.removePrefix("0x").lowercase()))

    // ---- calldata encoders (inner calls of executeBatch) ---------------------

    /** transfer(address,uint256) selector 0xa9059cbb. */
    fun transferData(to: String, amount: BigInteger): String =
        "a9059cbb" + pad32(to.removePrefix("0x").lowercase()) + word(amount)

    /** executeBatch(Call[]) ABI encoding (selector 34fcd5be). */
    fun executeBatchData(target: String, datas: List<String>): String {
        // Each Call tuple is the target, value 0, offset 96 to its bytes, the length, then the
        // data zero-padded to a 32-byte multiple: a 68-byte transferData pads to 96 bytes, so the
        // tuple takes 224 bytes.
        val tail = datas.map { d ->
            val dBytes = d.length / 2
            val padded = d.padEnd(((dBytes + 31) / 32) * 64, '0')
            pad32(target.removePrefix("0x").lowercase()) + word(0L) + word(96L) + word(dBytes.toLong()) + padded
        }
        // Offsets count from just after the array length word, so the first one follows the n
        // offset words: two 224-byte calls get offsets 64 and 288.
        var offset = 32L * datas.size
        val offsets = tail.map { t -> word(offset).also { offset += t.length / 2 } }
        return "34fcd5be" + word(32L) + word(datas.size.toLong()) + offsets.joinToString("") + tail.joinToString("")
    }

    // ---- UserOperation v0.7 hashing (packed-gas + canonical concat) ----------

    /** userOpHash = keccak( keccak(packed) ++ entryPoint ++ chainId ). */
    fun userOpHashV07(op: JSONObject, chainId: Long): ByteArray {
        val factory = op.optString("factory", "")
        // optString returns "null" for a JSON null, so that text also means no factory.
        val initCode = if (factory.isNotEmpty() && factory != "null")
            bytes(factory) + bytes(op.optString("factoryData", "")) else ByteArray(0)
        val pmAddr = op.optString("paymaster", "")
        // The paymaster address, then two 16-byte gas limits of 32 hex digits each, then
        // paymasterData.
        val paymasterAndData = if (pmAddr.isNotEmpty() && pmAddr != "null") {
            bytes(pmAddr) +
                uint(op.optString("paymasterVerificationGasLimit")).toString(16).let { TxCodec.hexToBytes(it.padStart(32, '0')) } +
                uint(op.optString("paymasterPostOpGasLimit")).toString(16).let { TxCodec.hexToBytes(it.padStart(32, '0')) } +
                bytes(op.optString("paymasterData", ""))
        } else ByteArray(0)

        // Two 128-bit values share one word, the first in the high half.
        val accountGasLimits = uint(op.getString("verificationGasLimit")).shiftLeft(128).or(uint(op.getString("callGasLimit")))
        val gasFees = uint(op.getString("maxPriorityFeePerGas")).shiftLeft(128).or(uint(op.getString("maxFeePerGas")))

        // Eight 32-byte words, with the variable-length fields replaced by their hashes; getString
        // throws if a required field is missing.
        val packed = addr32(op.getString("sender")) +
            u256(uint(op.getString("nonce"))) +
            Hash.keccak256(initCode) +
            Hash.keccak256(bytes(op.getString("callData"))) +
            u256(accountGasLimits) +
            u256(uint(op.getString("preVerificationGas"))) +
            u256(gasFees) +
            Hash.keccak256(paymasterAndData)

        return Hash.keccak256(
            Hash.keccak256(packed) +
                addr32(ENTRYPOINT_V07) +
                u256(BigInteger.valueOf(chainId)),
        )
    }

    // ---- EIP-7702 delegation authorization ------------------------------------

    private fun rlpBytes(b: ByteArray): ByteArray {
        // A single byte below 0x80 encodes as itself; anything else gets header 0x80 plus its
        // length, up to 55 bytes.
        if (b.size == 1 && (b[0].toInt() and 0xff) < 0x80) return b
        require(b.size < 56) { "long rlp item" }
        return byteArrayOf((0x80 + b.size).toByte()) + b
    }
    private fun rlpInt(n: BigInteger): ByteArray {
        // Zero becomes the empty string, and the sign byte that toByteArray may prepend is
        // dropped, so 128 encodes as 0x81 0x80.
        val raw = if (n.signum() == 0) ByteArray(0)
        else n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        return rlpBytes(raw)
    }

    /** hash = keccak(0x05 ++ rlp[chainId, delegate, nonce]). */
    fun authHash(chainId: Long, delegate: String, nonce: BigInteger): ByteArray {
        val payload = rlpInt(BigInteger.valueOf(chainId)) +
            rlpBytes(TxCodec.hexToBytes(delegate.removePrefix("0x").lowercase())) +
            rlpInt(nonce)
        require(payload.size < 56)          // short-list header below assumes this
        // Prefix 0x05, then list header 0xc0 plus the payload length: chainId 1, a 20-byte
        // delegate and nonce 0 give 1+21+1 = 23 bytes, so the header is 0xd7.
        return Hash.keccak256(byteArrayOf(0x05, (0xc0 + payload.size).toByte()) + payload)
    }

    /** Normalizes the recovery byte of a 65-byte r‖s‖v signature to 27/28. */
    fun signatureHex(sig65: ByteArray): String {
        require(sig65.size == 65)
        val v = sig65[64].toInt() and 0xff
        // A v of 0 or 1 becomes 27 or 28, and the copy leaves the caller's array unchanged.
        val normalized = if (v < 27) v + 27 else v
        return "0x" + hex(sig65.copyOf().also { it[64] = normalized.toByte() })
    }

    // ---- personal_sign hash over a 32-byte payload ----------------------------

    fun personalHash(raw32: ByteArray): ByteArray {
        // The length text is fixed at 32, so the result matches personal_sign only for a 32-byte
        // payload.
        val prefix = "\u0019Ethereum Signed Message:\n32".toByteArray(Charsets.UTF_8)
        return Hash.keccak256(prefix + raw32)
    }

    fun hexOf(b: ByteArray): String = "0x" + hex(b)
    internal fun uintOf(h: String?) = uint(h)
    internal fun bytesOf(h: String?) = bytes(h)
}
