/*
 * Robolectric tests of MnemonicVault, which keeps wallet secrets under a password in app storage.
 * Each test creates the vault with the fixed test phrase, then opens it with Credential.Password.
 * They check a round trip and appending a private-key wallet, and that a wrong password or an
 * already stored phrase throws and leaves the stored wallets unchanged. They also check that a
 * phrase kept in plain text in the "vault" preferences counts as legacy until it is recreated
 * under a password, and that wipe then leaves exists() false.
 */
package com.bratevan.wallet.wallet

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MnemonicVaultTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val vault = MnemonicVault(context)
    private val phrase = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    /**
     * A 32-byte key in hex with a 0x prefix.
     */
    private val key = "0x" + "11".repeat(32)

    @Test fun roundTripAndAppend() {
        vault.create(phrase, "pw-one-1")
        assertEquals(phrase, vault.open(Credential.Password("pw-one-1")))
        val (secrets, id) = vault.appendPrivateKey(key, "pw-one-1")
        assertEquals(WalletKind.PRIVATE_KEY, secrets.kindOf(id))
        assertEquals(secrets, vault.openWallets(Credential.Password("pw-one-1")))
    }

    @Test fun wrongPasswordAndDuplicateChangeNothing() {
        vault.create(phrase, "pw-one-1")
        assertThrows(WrongPasswordException::class.java) { vault.open(Credential.Password("pw-one-2")) }
        assertThrows(WrongPasswordException::class.java) { vault.appendWallet("zoo zoo", "pw-one-2") }
        // Differs from the stored phrase only in case and surrounding spaces, yet it must count as
        // the same wallet.
        assertThrows(DuplicateWalletException::class.java) { vault.appendWallet(" Abandon " + phrase.drop(8), "pw-one-1") }
        // After the three failed calls only the original phrase is stored.
        assertEquals(WalletSecrets(phrase), vault.openWallets(Credential.Password("pw-one-1")))
    }

    @Test fun legacySeedMigratesThenWipes() {
        context.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().putString("mnemonic", phrase).commit()
        assertTrue(vault.exists() && vault.isLegacy())
        // loadLegacy returns the plain-text phrase, and creating from it must clear the legacy
        // state checked next.
        vault.create(vault.loadLegacy()!!, "pw-one-1")
        assertFalse(vault.isLegacy())
        assertEquals(phrase, vault.open(Credential.Password("pw-one-1")))
        vault.wipe()
        assertFalse(vault.exists())
    }
}
