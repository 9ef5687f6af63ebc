package com.bratevan.wallet.jobs

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bratevan.stub.StubServer
import com.bratevan.wallet.AppDriver
import com.bratevan.wallet.MainActivity
import com.bratevan.wallet.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.math.BigInteger

/** Seed of the send jobs: account 0 holds ETH, TRX and USDT everywhere but no BNB; account 1 holds BNB. */
internal const val SEND_SEED = "stubs/server/seed-send.json"
internal const val ME = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"
internal const val DEAD = "0x000000000000000000000000000000000000dEaD"
internal const val TRON_TO = "TRcvCk5fLxxgRc7KopfPXb3GzUqZMjcKkn"
/** Shown on the Confirm screen only. */
internal const val CONFIRM = "Blockchain transfers cannot be undone."

/** Fills the open Send screen and taps Continue. */
internal fun AppDriver.fill(to: String, amount: String) {
    type("send_to", to); type("send_amount", amount); tapTag("send_continue"); settle(1500)
}

/** Sends from the open Confirm screen, proving who is there with [password]. */
internal fun AppDriver.confirm(password: String = AppDriver.PASSWORD) {
    tapTag("confirm_send"); expect("App password"); type("auth_pw", password); tapTag("auth_ok")
}

/** Account discovery after the restore adds the wallet's second account: it holds BNB in the seed. */
internal fun AppDriver.awaitDiscoveredAccount() = check(awaitThat { vm.accounts.size == 2 }) { vm.accounts.toString() }

internal fun AppDriver.expect(text: String, ms: Long = 15_000) =
    check(await(text, ms)) { "no \"$text\" on screen:\n" + screen().joinToString("\n") }

/** A balance in the stand-in server's ledger. */
internal fun ledger(net: String, address: String, usdt: Boolean = false): BigInteger =
    StubServer.nodes.getValue(net).let { n -> (if (usdt) n.usdt else n.native)[n.key(address)] ?: BigInteger.ZERO }

internal fun units(v: String, decimals: Int): BigInteger = v.toBigDecimal().movePointRight(decimals).toBigIntegerExact()

@RunWith(RobolectricTestRunner::class)
class SendJobsTest {
    init { StubServer.start(File(SEND_SEED)) }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)
    private val eth = "/evm/eth-mainnet"

    /** J34: the form's own checks, then the server's fee estimate on Confirm. */
    @Test fun sendFormAndFeeEstimate() {
        app.restore()
        app.expect("≈ 3,150.00 USDT") // the app checks against the loaded ETH balance
        app.tapTag("asset_ethereum_native")
        app.fill(DEAD, "")
        app.expect("Enter a valid amount with at most 18 decimal places.")
        app.fill(DEAD, "5")
        app.expect("Not enough balance. You have 1 ETH.")
        app.fill(DEAD, "1")
        // 21000 gas at the seed's 20 gwei and 10 % more.
        app.expect("Not enough ETH for the fee: it needs 1.000462, you have 1.")
        app.expect("Not enough ETH for the network fee")
        app.fill(DEAD, "0.1")
        app.expect(CONFIRM)
        app.expect("≈ 0.000462 ETH")
    }

    /** J35: every recipient check under the address field, and the look-alike block until it is acknowledged. */
    @Test fun recipientChecks() {
        app.restore()
        app.awaitDiscoveredAccount()
        app.tapTag("asset_ethereum_native")
        val checks = listOf(
            "0x000000000000000000000000000000000000DEad" to "The address checksum is wrong",
            TRON_TO to "This is a TRON address",
            ME to "This is the sending address itself.",
            "0x6Fac4D18c912343BF86fa7049364Dd4E424Ab9C0" to "Your own account: Account 2",
            DEAD to "You have not sent to this address before.",
        )
        for ((to, says) in checks) { app.type("send_to", to); app.expect(says) }
        val lookAlike = "0x9858eff" + "0".repeat(33)
        app.fill(lookAlike, "0.1")
        app.expect("This address looks like another one you used.")
        app.tapTag("lookalike_ack")
        app.tapTag("send_continue")
        app.expect("This address looks like one you used before but is different.")
    }

    /** J36: Max fills the native balance less the fee with its 20 % headroom; it needs the address first. */
    @Test fun sendMax() {
        app.restore()
        app.expect("≈ 3,150.00 USDT") // the app checks against the loaded ETH balance
        app.tapTag("asset_ethereum_native")
        app.tapTag("send_max")
        app.expect("Enter the address first, so the fee can be worked out.")
        app.type("send_to", DEAD)
        app.tapTag("send_max")
        app.settle(1500)
        app.tapTag("send_continue")
        app.expect(CONFIRM)
        val tx = (app.vm.screen as Screen.Confirm).tx
        assertEquals(units("1", 18), tx.amount + tx.feeMax * BigInteger.valueOf(6) / BigInteger.valueOf(5))
    }

    /** J38: the password check, signing, broadcast and the result; a repeat is flagged and the recipient is known. */
    @Test fun confirmAndSendNative() {
        app.restore()
        app.tapTag("asset_ethereum_native")
        app.fill(DEAD, "0.1")
        val gasPrice = (app.vm.screen as Screen.Confirm).tx.evm!!.gasPrice
        app.confirm("wrong-password")
        app.expect("Wrong password.")
        app.type("auth_pw", AppDriver.PASSWORD); app.tapTag("auth_ok")
        app.expect("The transfer is confirmed on")
        assertEquals(units("0.1", 18), ledger(eth, DEAD))
        assertEquals(units("0.9", 18) - gasPrice * BigInteger.valueOf(21_000), ledger(eth, ME))
        app.tap("Done")
        app.tapTag("asset_ethereum_native")
        app.type("send_to", DEAD)
        app.expect("Sent to this address 1 times before")
        app.fill(DEAD, "0.1")
        app.expect("You sent the same amount to this address a moment ago.")
    }

    /** J43: pending, then the failed receipt of a send whose funds left meanwhile; the hash opens the explorer. */
    @Test fun resultAndStatusPolling() {
        app.restore()
        app.tapTag("asset_ethereum_usdt")
        app.fill(DEAD, "60")
        app.expect(CONFIRM)
        // Another device spends the USDT between the estimate and the send.
        StubServer.nodes.getValue(eth).usdt[ME.lowercase()] = units("50", 6)
        app.confirm()
        app.expect("Sending", 3_000)
        app.expect("Transfer failed")
        val txid = (app.vm.screen as Screen.TxResult).txid
        app.tap("Transaction hash")
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://etherscan.io/tx/$txid", opened.dataString)
        assertEquals(units("50", 6), ledger(eth, ME, usdt = true))
    }

    /**
     * J44: a broadcast whose answer was lost is found on chain; one that never arrived blocks the next send until
     * it is rebroadcast; one that the node then refuses is dropped.
     */
    @Test fun unclearSendsSettled() {
        app.restore()
        StubServer.fault("eth_sendRawTransaction", apply = true)
        app.tapTag("asset_ethereum_native")
        app.fill(DEAD, "0.1")
        app.confirm()
        app.expect("The network did not answer clearly.")
        app.expect("The transfer is confirmed on")
        app.tap("Done")
        // Lost twice: the send, then its first rebroadcast.
        StubServer.fault("eth_sendRawTransaction"); StubServer.fault("eth_sendRawTransaction")
        app.tapTag("asset_ethereum_native")
        app.fill(DEAD, "0.2")
        app.confirm()
        app.expect("The network did not answer clearly.")
        app.tap("Back to wallet")
        app.tapTag("asset_ethereum_native")
        app.fill(DEAD, "0.05")
        app.expect("Your last transfer is still unconfirmed. Wait for it before sending again.")
        app.tapTag("send_continue"); app.settle(1500)
        app.expect(CONFIRM)
        assertEquals(units("0.3", 18), ledger(eth, DEAD))
        StubServer.fault("eth_sendRawTransaction")
        app.confirm()
        app.expect("The network did not answer clearly.")
        app.tap("Back to wallet")
        StubServer.fault("eth_sendRawTransaction", 400)
        app.tapTag("asset_ethereum_native")
        app.fill(DEAD, "0.05")
        app.expect(CONFIRM)
        assertEquals(units("0.3", 18), ledger(eth, DEAD))
    }
}
