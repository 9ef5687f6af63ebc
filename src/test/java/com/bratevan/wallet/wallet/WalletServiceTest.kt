/*
 * Plain JUnit tests of WalletService's derivation and key rules, using the all-"abandon" test
 * phrase and the addresses DerivationSelfCheck expects for it. They check that an account's shown
 * addresses and the addresses of its signing keys agree at its derivation index, not at its list
 * index. They check that a private-key wallet shows one key's address on every chain, and that
 * phrases with a bad checksum and keys outside the valid range are refused.
 */
package com.bratevan.wallet.wallet

import com.bratevan.wallet.chain.Chains
import com.bratevan.wallet.chain.Codec
import com.bratevan.wallet.chain.EthereumAdapter
import com.bratevan.wallet.chain.TxCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WalletServiceTest {
    private val phrase = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    private val expected = DerivationSelfCheck.expected

    @Test fun testVectorGivesKnownAddressesAndTheirSigningKeys() {
        val check = DerivationSelfCheck.run()
        // The message joins the self-check lines, so a failure shows which one differs, and
        // exactly six lines are expected.
        assertTrue(check.lines.joinToString("\n"), check.passed && check.lines.size == 6)
        // Account #0 of the list derives at index 1: it shows and signs with index 1's keys.
        val secrets = WalletSecrets(phrase)
        val account = Account(0, null, null, derivationIndex = 1)
        WalletService.accountAddresses(secrets, account).forEach { ca ->
            assertEquals(expected.getValue(1)[ca.chain.id], ca.address)
            assertEquals(0, ca.account)
            // The signing key must derive back to the shown address, so what is shown is what
            // signs.
            assertEquals(ca.address, ca.chain.coinType.deriveAddress(WalletService.signingKey(secrets, account, ca.chain)))
        }
    }

    @Test fun privateKeyWalletUsesOneKeyOnEveryChain() {
        val hex = TxCodec.bytesToHex(EthereumAdapter.privateKey(WalletService.hdWallet(phrase)).data())
        val eth = expected.getValue(0).getValue("ethereum")
        // The phrase's index-0 Ethereum key, given with a space, a 0X prefix and upper case, must
        // still be accepted.
        val secrets = WalletSecrets(phrase).addPrivateKey(" 0X" + hex.uppercase()).first
        val shown = WalletService.accountAddresses(secrets, Account(3, null, null, walletId = 1, derivationIndex = 0))
        // The TRON address is built from the Ethereum address's 20 bytes behind a "41" prefix, and
        // the third chain shows the Ethereum address again.
        assertEquals(listOf(eth, Codec.tronFromHex("41" + eth.drop(2)), eth), shown.map { it.address })
        assertEquals(Chains.all, shown.map { it.chain })
    }

    @Test fun invalidPhrasesAndKeysAreRefused() {
        assertTrue(WalletService.isValidMnemonic("  Abandon  " + phrase.drop(8).uppercase() + "\n"))
        val badChecksum = phrase.replace("about", "abandon")
        assertFalse(WalletService.isValidMnemonic(badChecksum))
        assertThrows(IllegalArgumentException::class.java) { WalletService.deriveAddresses(badChecksum) }
        // n is the order of the secp256k1 curve, and the checks below expect zero, n itself,
        // non-hex text and a 31-byte value all to be refused.
        val n = "fffffffffffffffffffffffffffffffebaaedce6af48a03bbfd25e8cd0364141"
        listOf("", "0".repeat(64), n, "zz" + n.drop(2), n.drop(2)).forEach {
            assertFalse(it, WalletService.isValidPrivateKey(it))
        }
        assertThrows(IllegalArgumentException::class.java) { WalletService.keyAddresses(n) }
    }
}
