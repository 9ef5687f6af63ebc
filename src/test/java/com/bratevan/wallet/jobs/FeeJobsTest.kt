package com.bratevan.wallet.jobs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bratevan.stub.StubServer
import com.bratevan.wallet.AppDriver
import com.bratevan.wallet.MainActivity
import com.bratevan.wallet.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The ways to pay the network fee: fee help, USDT through the sponsors, TRON energy rent, and requotes. */
@RunWith(RobolectricTestRunner::class)
class FeeJobsTest {
    init { StubServer.start(File(SEND_SEED)) }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)
    private val bsc = "/evm/bsc-mainnet"
    private val tron = "/tron/tron-mainnet"
    private val bscFeeTo = "0xAcC49696e3220Fda85620D44F53D80d98cC07F56"
    private val tronFeeTo = "TRiijF7jiddjCA9Y5ERRfwzLe4p7gQVeXj"
    private val tronMe = "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH"

    /** J37: no BNB for a USDT send; the fee help sends BNB from account 2, which holds it, to this account. */
    @Test fun feeHelpTopUpFromOtherAccount() {
        app.restore()
        app.awaitDiscoveredAccount()
        app.expect("Top up") // the loaded BSC balances: no BNB beside USDT
        app.tapTag("asset_bsc_usdt")
        app.expect("You have no BNB for the network fee.")
        app.tapTag("fee_zero_banner")
        app.expect("Way 2: move BNB from another account")
        app.expect("0.5")
        app.tapTag("fee_from_1")
        app.expect("Your own account: Account 1")
        app.type("send_amount", "0.01"); app.tapTag("send_continue"); app.settle(1500)
        app.confirm()
        app.expect("The transfer is confirmed on")
        assertEquals(units("0.01", 18), ledger(bsc, ME))
    }

    /** J39: USDT pays the fee on BSC; AaVerify refuses a prepared call with a foreign delegate before signing. */
    @Test fun usdtFeeOnEvm() {
        app.restore()
        app.tapTag("asset_bsc_usdt")
        app.fill(DEAD, "10")
        app.expect("Pay in USDT · 0.3 USDT")
        val sponsor = StubServer.nodes.getValue(bsc).sponsor!!
        val delegate = sponsor.getString("delegate")
        sponsor.put("delegate", "0x" + "11".repeat(20))
        app.confirm()
        app.expect("The sponsor's offer failed the safety check: delegate not allowed")
        assertEquals(units("100", 18), ledger(bsc, ME, usdt = true))
        sponsor.put("delegate", delegate)
        app.confirm()
        app.expect("The transfer is confirmed on")
        assertEquals(units("10", 18), ledger(bsc, DEAD, usdt = true))
        assertEquals(units("89.7", 18), ledger(bsc, ME, usdt = true))
        assertEquals(units("0.3", 18), ledger(bsc, bscFeeTo, usdt = true))
    }

    /** J40: on TRON the sponsor relays the USDT fee and the send, both signed here; no TRX is spent. */
    @Test fun usdtFeeOnTron() {
        app.restore()
        app.tapTag("asset_tron_usdt")
        app.fill(TRON_TO, "10")
        app.expect("Pay in USDT · 1 USDT")
        app.confirm()
        app.expect("The transfer is confirmed on")
        assertEquals(units("10", 6), ledger(tron, TRON_TO, usdt = true))
        assertEquals(units("89", 6), ledger(tron, tronMe, usdt = true))
        assertEquals(units("1", 6), ledger(tron, tronFeeTo, usdt = true))
        assertEquals(units("100", 6), ledger(tron, tronMe))
    }

    /** J41: renting energy pays the relay in TRX, then the USDT send uses the rented energy. */
    @Test fun energyRentOnTron() {
        app.restore()
        app.expect("≈ 27.00 USDT") // rent is offered only on a loaded TRX balance
        app.tapTag("asset_tron_usdt")
        app.fill(TRON_TO, "10")
        app.tap("Rent energy")
        // 130 285 energy for a first-time holder at 60 sun each.
        app.expect("Rent energy · 7.8171 TRX")
        app.confirm()
        app.expect("The transfer is confirmed on")
        assertEquals(units("10", 6), ledger(tron, TRON_TO, usdt = true))
        assertEquals(units("8.8171", 6), ledger(tron, tronFeeTo))
    }

    /** J42: switching the fee option; an expired quote is requoted before the send, a refused one (409) at once. */
    @Test fun switchFeeOptionAndRequote() {
        app.restore()
        app.tapTag("asset_tron_usdt")
        val cfg = StubServer.nodes.getValue(tron).cfg
        cfg.put("quoteTtlSec", 3)
        app.fill(TRON_TO, "10")
        cfg.put("quoteTtlSec", 120)
        app.tap("Pay in TRX")
        check(!app.shows("Pay in USDT ·"))
        app.tap("Pay in USDT")
        app.expect("Pay in USDT · 1 USDT")
        val first = (app.vm.screen as Screen.Confirm).sponsor!!
        app.settle(3000)
        app.confirm()
        app.expect("The transfer is confirmed on")
        assertNotEquals(first.json.getString("id"), (app.vm.screen as Screen.TxResult).quote!!.json.getString("id"))
        app.tap("Done")
        app.tapTag("asset_bsc_usdt")
        app.fill(DEAD, "10")
        StubServer.fault("wallet_prepareCalls", 409)
        val refused = (app.vm.screen as Screen.Confirm).sponsor!!
        app.confirm()
        app.expect("The fee offer expired. Check the new fee and confirm again.")
        assertNotEquals(refused.json.getString("id"), (app.vm.screen as Screen.Confirm).sponsor!!.json.getString("id"))
        app.confirm()
        app.expect("The transfer is confirmed on")
    }
}
