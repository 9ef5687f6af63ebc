package com.bratevan.wallet.jobs

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.Lifecycle
import com.bratevan.stub.StubServer
import com.bratevan.wallet.AppDriver
import com.bratevan.wallet.MainActivity
import com.bratevan.wallet.StandIns
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The home screen: tabs, balances and prices, polling, hiding amounts, receive and the payment scanner. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    init { StandIns.start() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)

    /**
     * Account 0's TRON and EVM addresses on the restored phrase.
     */
    private val tron0 = "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH"
    private val evm0 = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"

    private fun amount(tag: String, text: String) = app.expectTag(tag, text)
    /**
     * Every back press waits 200 ms so the previous screen is in place.
     */
    private fun back() = app.back().also { app.settle(200) }

    /** Lets [seconds] pass on the app's clock at once, then lets the work they start finish. */
    private fun pass(seconds: Long) { ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds)); app.settle(1500) }

    @Test fun tabsShowWalletHistoryAndMe() {
        app.restore()
        app.tapTag("tab_history")
        assertTrue(app.await("No transactions yet"))
        app.tapTag("tab_me")
        assertTrue(app.shows("Lock now") && !app.shows("Total balance"))
        app.tapTag("tab_wallet")
        assertTrue(app.shows("Total balance"))
    }

    @Test fun balancesAndPricesRefreshByButtonAndPull() {
        app.restore()
        // USDT counts 1:1, the coins at the server's prices: 300 USDT + 1 ETH + 100 TRX + 1 BNB.
        amount("total", "4,087.50")
        amount("asset_ethereum_native", "≈ 3,150.00 USDT")
        // The true flag credits USDT: 50,000,000 raw at 6 decimals is 50 USDT, so TRON USDT goes
        // 100 → 150 and the total rises by 50.
        StandIns.credit("/tron/tron-mainnet", tron0, true, 50_000_000.toBigInteger())
        app.settle(3000) // a manual refresh within 3 s of the last one is dropped
        app.tapTag("home_refresh")
        app.settle(1000)
        amount("asset_tron_usdt", "150")
        amount("total", "4,137.50")
        // Another 25 USDT makes 175, this time picked up by pull-to-refresh.
        StandIns.credit("/tron/tron-mainnet", tron0, true, 25_000_000.toBigInteger())
        app.settle(3000)
        app.pull()
        app.settle(1000)
        amount("asset_tron_usdt", "175")
    }

    @Test fun aFailedChainShowsItsErrorWhileTheOthersShow() {
        StubServer.nodes.remove("/evm/eth-mainnet")
        app.restore()
        // The missing node answers 404, and the message is shown under the chain's name.
        assertTrue(app.await("Ethereum: The server answered with an error (HTTP 404)."))
        // 4,087.50 less Ethereum's 3,150 in ETH and its 100 USDT leaves 837.50 from the other
        // chains.
        assertTrue(app.await("837.50"))
        amount("asset_tron_usdt", "100")
        amount("total", "837.50")
    }

    @Test fun pollingWhileVisibleIsFasterForAnExpectedTransferAndStopsInBackground() {
        app.restore()
        app.tapTag("account_picker")
        app.tapTag("account_add_0") // account 2 holds nothing
        app.settle(1000)
        app.tapTag("home_receive")
        // Opening TRON on Receive marks a TRON transfer as expected for this account.
        app.tapTag("net_TRC20") // a TRON transfer is now expected
        back()
        // Here false credits the native coin: 5 TRX to account 2 on TRON and 1 BNB on BSC.
        StandIns.credit("/tron/tron-mainnet", "TSeJkUh4Qv67VNFwY8LaAxERygNdy6NQZK", false, 5_000_000.toBigInteger())
        StandIns.credit("/evm/bsc-mainnet", "0x6Fac4D18c912343BF86fa7049364Dd4E424Ab9C0", false, 10.toBigInteger().pow(18))
        // 37 seconds is enough for the faster poll of the expected TRON chain but not for BSC's
        // 2-minute wait.
        pass(37)
        amount("asset_tron_native", "5")
        // An empty chain with nothing expected (Receive showed Ethereum and TRON) waits 2 minutes between polls.
        amount("asset_bsc_native", "0")
        // CREATED stops the activity, as it is when the app goes to the background.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        StandIns.credit("/tron/tron-mainnet", "TSeJkUh4Qv67VNFwY8LaAxERygNdy6NQZK", false, 5_000_000.toBigInteger())
        // Compose doesn't idle while stopped: the main thread alone runs what is due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(37))
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        // The new 5 TRX is not fetched while stopped, so the loaded balance is still the first 5
        // TRX.
        assertEquals(5_000_000.toBigInteger(), app.vm.loadedBalances("tron")!!.native)
        // Back after more than 20 s: balances refresh at once.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.settle(1000)
        // The refresh on return picks up the second credit: 5 + 5 = 10 TRX.
        amount("asset_tron_native", "10")
    }

    @Test fun hidingBalancesMasksAmountsAndIsKept() {
        app.restore()
        app.tapTag("hide_balance")
        amount("total", "****")
        amount("asset_tron_usdt", "****")
        assertFalse(app.shows("4,087.50"))
        // The choice is written to the "settings" preferences under "hideBalance", so it outlives
        // the screen.
        assertTrue(compose.activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("hideBalance", false))
        app.tapTag("hide_balance")
        amount("total", "4,087.50")
    }

    @Test fun receiveShowsAddressAndQrCopiesAndSharesTheCard() {
        app.restore()
        app.tapTag("home_receive")
        app.tapTag("net_BEP20")
        compose.onNodeWithTag("address").assertTextContains(evm0)
        compose.onNodeWithContentDescription("Address QR code").assertExists()
        app.tapTag("copy")
        assertTrue(app.shows("Copied"))
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(evm0, clip.getItemAt(0).text.toString())
        app.tap("Share")
        // Share goes through the system chooser, which wraps the real send intent.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        assertEquals("My BNB Smart Chain (BEP20) address: $evm0", send.getStringExtra(Intent.EXTRA_TEXT))
        val card = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The card is a PNG written under the cache's share folder, and it must not be empty.
        assertTrue(File(compose.activity.cacheDir, "share/" + card.lastPathSegment).length() > 0)
    }

    @Test fun scannedPaymentCodesOpenSendAskOrSayUnsupported() {
        app.restore()
        // One choice: the BNB payment link opens Send on BNB Smart Chain with its recipient.
        StandIns.scan("ethereum:pay-$evm0@0x38?value=1e17")
        app.tapTag("home_scan")
        assertTrue(app.await("BNB · BNB Smart Chain") && app.shows("[$evm0]"))
        back()
        // A bare TRON address fits TRX and USDT: the person picks.
        StandIns.scan(tron0)
        app.tapTag("home_scan")
        assertTrue(app.await("Choose what to send"))
        app.tap("TRX")
        assertTrue(app.await("TRX · TRON") && app.shows("[$tron0]"))
        back()
        // A bitcoin link matches no network this wallet has.
        StandIns.scan("bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT")
        app.tapTag("home_scan")
        assertTrue(app.await("This code holds no payment this wallet can make."))
    }
}
