package com.bratevan.wallet.jobs

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import com.bratevan.wallet.AppDriver
import com.bratevan.wallet.MainActivity
import com.bratevan.wallet.StandIns
import com.bratevan.wallet.wallet.Account
import com.bratevan.wallet.wallet.WalletKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account sheet: switch, add, rename, avatar; another wallet from a phrase or key; discovery. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    init { StandIns.start() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)

    private val phrase2 = "legal winner thank year wave sausage worth useful legal winner thank yellow"
    private val key = "4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318"

    /** Submits the import screen's [text] and, when asked, confirms with the app password. */
    private fun import(text: String) {
        app.type("import_field", text)
        app.tapTag("import_btn")
        // The password prompt may or may not appear, so it is answered only when shown.
        if (app.shows("Confirm to import a wallet")) {
            app.type("auth_pw", AppDriver.PASSWORD)
            app.tapTag("auth_ok")
        }
        app.settle(1000)
    }

    @Test fun switchAddRenameAndPickAvatar() {
        app.restore()
        app.tapTag("account_picker")
        app.tapTag("account_add_0")
        // The new account on wallet 0 takes the next default name.
        assertTrue(app.await("Account 2"))
        app.expectTag("total", "0")
        app.tapTag("account_picker")
        app.tapTag("account_edit_0")
        // Two spaces plus 23 characters: the field keeps the first 20, and trimming leaves the 18
        // characters "Savings for a rain".
        app.type("account_name_field", "  Savings for a rainy day")
        app.tapTag("avatar_3")
        app.tapTag("account_save")
        app.tapTag("account_0")
        // Switching back to account 0 shows its seeded total again.
        assertTrue(app.await("4,087.50"))
        // The field keeps 20 characters and the name is stored trimmed.
        assertEquals(Account(0, "Savings for a rain", 3), app.vm.current)
        assertTrue(app.shows("Savings for a rain"))
        // A wallet holds at most 20 accounts.
        app.vm.accounts = (0 until 20).map { Account(it, null, null) }
        app.tapTag("account_picker")
        compose.onNodeWithTag("account_add_0").assertIsNotEnabled()
    }

    @Test fun anotherPhraseSwitchesToItsWalletAndDiscoveryAddsItsFundedAccount() {
        // 25 BNB (25 × 10^18 wei) on BSC gives discovery a funded address to find.
        StandIns.credit("/evm/bsc-mainnet", "0x0D3eB21b6b21833A4939Cfff4810E9AE0758e12C", true, 25.toBigInteger() * 10.toBigInteger().pow(18))
        app.restore()
        app.tapTag("account_picker")
        app.tapTag("wallet_import")
        import(phrase2)
        assertTrue(app.await("Wallet 2 · Account 1"))
        app.awaitThat { app.vm.discoveredAccounts > 0 }
        // Pairs of wallet id and derivation index: wallet 0's account 0, then the new wallet's
        // accounts 0 and 1, the second of which discovery added.
        assertEquals(listOf(0 to 0, 1 to 0, 1 to 1), app.vm.accounts.map { it.walletId to it.derivationIndex })
        app.tapTag("account_picker")
        assertTrue(app.shows("TDsWXR…9qve  ·  0x0D3e…e12C"))
    }

    @Test fun privateKeyWalletAndRefusedImports() {
        app.restore()
        app.tapTag("account_picker")
        app.tapTag("wallet_import")
        import("foo bar baz")
        assertTrue(app.shows("This recovery phrase is not valid. Check the words and their order."))
        import(AppDriver.PHRASE)
        assertTrue(app.shows("This wallet is already on this device."))
        app.tap("Private key")
        import("0x12")
        assertTrue(app.shows("This private key is not valid."))
        import(key)
        assertTrue(app.await("Wallet 2 · Account 1"))
        app.tapTag("account_picker")
        // A key wallet is marked and derives no more accounts.
        assertTrue(app.shows("Private key"))
        compose.onAllNodes(hasTestTag("account_add_1")).assertCountEquals(0)
        app.tapTag("wallet_import")
        app.tap("Private key")
        import("0x$key")
        assertTrue(app.shows("This wallet is already on this device."))
        // At 20 wallets no more are taken.
        app.vm.walletKinds = (0 until 20).associateWith { WalletKind.MNEMONIC }
        app.tap("Recovery phrase")
        import(phrase2)
        assertTrue(app.shows("You can have at most 50 accounts."))
    }
}
