/*
 * Turns mnemonics and private-key hex into wallet-core objects, derives addresses for every chain
 * in Chains.all, and picks the signing key for an account. signingKey and accountAddresses look up
 * the wallet's kind in WalletSecrets. A MNEMONIC wallet goes through hdWallet and HD derivation. A
 * PRIVATE_KEY wallet goes through privateKey.
 */
package com.bratevan.wallet.wallet

import com.bratevan.wallet.chain.ChainAdapter
import com.bratevan.wallet.chain.Chains
import com.bratevan.wallet.chain.TxCodec
import wallet.core.jni.Curve
import wallet.core.jni.HDWallet
import wallet.core.jni.Mnemonic
import wallet.core.jni.PrivateKey

object WalletService {

    fun generateMnemonic(chinese: Boolean = false): String =
        if (chinese && ChineseMnemonic.available) ChineseMnemonic.generate() else HDWallet(128, "").mnemonic()

    /**
     * Non-Chinese input is lowercased and its whitespace collapsed, so "  Word1\tWORD2 " becomes
     * "word1 word2".
     */
    fun normalize(input: String): String =
        if (ChineseMnemonic.looksChinese(input)) ChineseMnemonic.normalize(input)
        else input.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

    fun isChinese(mnemonic: String): Boolean = ChineseMnemonic.looksChinese(mnemonic)

    fun isValidMnemonic(input: String): Boolean {
        val mnemonic = normalize(input)
        return if (isChinese(mnemonic)) {
            ChineseMnemonic.isValid(mnemonic)
        } else {
            // The word count must be 12, 15, 18, 21 or 24 before the library check runs.
            mnemonic.split(" ").size in setOf(12, 15, 18, 21, 24) && Mnemonic.isValid(mnemonic)
        }
    }

    fun hdWallet(mnemonic: String): HDWallet {
        val normalized = normalize(mnemonic)
        // Chinese phrases are checked here and built with the three-argument constructor. Other
        // phrases use the two-argument one. Both use an empty passphrase.
        if (isChinese(normalized)) {
            require(ChineseMnemonic.isValid(normalized)) { "invalid mnemonic" }
            return HDWallet(normalized, "", false)
        }
        return HDWallet(normalized, "")
    }

    fun deriveAddresses(mnemonic: String, account: Int = 0): List<ChainAddress> =
        deriveAccounts(mnemonic, listOf(account)).getValue(account)

    fun deriveAccounts(mnemonic: String, accounts: List<Int>): Map<Int, List<ChainAddress>> {
        // One HDWallet is built and reused for all requested accounts.
        val wallet = hdWallet(mnemonic)
        return accounts.associateWith { account ->
            Chains.all.map { chain -> ChainAddress(chain, chain.deriveAddress(wallet, account), account) }
        }
    }

    fun privateKey(hex: String): PrivateKey =
        (PrivateKeyInput.normalize(hex) ?: throw IllegalArgumentException("invalid private key"))
            .let(TxCodec::hexToBytes).let {
                // The raw key bytes are zeroed in finally, even when the check throws.
                try {
                    require(PrivateKey.isValid(it, Curve.SECP256K1)) { "invalid private key" }
                    PrivateKey(it)
                } finally {
                    it.fill(0)
                }
            }

    /**
     * Any exception from parsing or validation gives false.
     */
    fun isValidPrivateKey(input: String): Boolean = runCatching { privateKey(input) }.isSuccess

    fun keyAddresses(hex: String, account: Int = 0): List<ChainAddress> {
        val key = privateKey(hex)
        return Chains.all.map { chain ->
            ChainAddress(chain, chain.coinType.deriveAddress(key), account)
        }
    }

    fun signingKey(secrets: WalletSecrets, account: Account, chain: ChainAdapter): PrivateKey =
        when (secrets.kindOf(account.walletId) ?: error("missing wallet")) {
            // The account's derivationIndex picks the HD account to derive from.
            WalletKind.MNEMONIC -> chain.privateKey(hdWallet(secrets.mnemonicFor(account)), account.derivationIndex)
            WalletKind.PRIVATE_KEY -> privateKey(secrets.privateKeyFor(account))
        }

    fun accountAddresses(secrets: WalletSecrets, account: Account): List<ChainAddress> {
        val addresses = when (secrets.kindOf(account.walletId) ?: error("missing wallet")) {
            WalletKind.MNEMONIC -> deriveAddresses(secrets.mnemonicFor(account), account.derivationIndex)
            WalletKind.PRIVATE_KEY -> keyAddresses(secrets.privateKeyFor(account))
        }
        // The account field is set to account.index, which is not the derivationIndex used for
        // derivation.
        return addresses.map { it.copy(account = account.index) }
    }
}
