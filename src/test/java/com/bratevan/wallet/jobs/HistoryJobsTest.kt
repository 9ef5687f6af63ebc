package com.bratevan.wallet.jobs

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bratevan.stub.StubServer
import com.bratevan.wallet.AppDriver
import com.bratevan.wallet.MainActivity
import com.bratevan.wallet.StandIns
import com.bratevan.wallet.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J45, J46: the history of every chain, and a record's details. */
@RunWith(RobolectricTestRunner::class)
class HistoryJobsTest {
    init { StandIns.start() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)

    /** Sends [amount] of [chain]'s own coin to [to] from the Wallet tab, confirmed with the password. */
    private fun send(chain: String, to: String, amount: String) {
        app.tapTag("asset_${chain}_native")
        app.type("send_to", to)
        app.type("send_amount", amount)
        app.tapTag("send_continue")
        // On failure the message is the current screen's text, to show where the flow stopped.
        check(app.await("Confirm send")) { app.screen().toString() }
        app.tapTag("confirm_send")
        app.type("auth_pw", AppDriver.PASSWORD)
        app.tapTag("auth_ok")
        check(app.await("Back to wallet"))
        app.tap("Back to wallet")
    }

    @Test fun historyMergesServerAndOwnLogNewestFirstWithChainFilter() {
        app.restore()
        send("tron", TRON_TO, "1")
        send("bsc", BSC_TO, "0.01")
        // The BSC node goes down: its send still shows, from the app's own log, under the chain's error line.
        StubServer.nodes.remove("/evm/bsc-mainnet")
        app.tapTag("tab_history")
        assertTrue(app.await("Sent TRX"))
        val s = app.screen()
        assertTrue(s.toString(), s.any { it.startsWith("BEP20: ") })
        // The BNB send was made second, so newest-first puts it above the TRX send, and it must be
        // present at all.
        assertTrue(s.toString(), s.indexOf("Sent BNB") in 0 until s.indexOf("Sent TRX"))
        // The TRX send is both in the server's history and in the app's log, yet it shows once.
        assertEquals("the server's record and the app's own are one", 1, s.count { it == "Sent TRX" })
        app.tapTag("history_TRC20")
        assertTrue(app.shows("Sent TRX"))
        assertFalse(app.shows("Sent BNB"))
    }

    @Test fun aRecordShowsItsDetailsCopiesItsHashAndLinksTheExplorer() {
        app.restore()
        send("tron", TRON_TO, "1")
        app.tapTag("tab_history")
        assertTrue(app.await("Sent TRX"))
        app.tapTag("history_row")
        // The cast fails the test if the tap did not open a Transaction screen.
        val entry = (app.vm.screen as Screen.Transaction).entry
        val hash = entry.record.txid
        assertTrue(app.await("Completed"))
        // The amount is shown with a minus sign for the outgoing 1 TRX.
        for (shown in listOf("Transaction details", "−1", "TRON · TRC20", OWN_TRON, TRON_TO, hash)) {
            assertTrue(shown, app.shows(shown))
        }
        app.tapTag("copy_tx_hash")
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(hash, clip.getItemAt(0).text.toString())
        app.tapTag("detail_explorer")
        // Robolectric records the activity the app tried to start instead of opening a browser.
        val view = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(entry.chain.network.explorerTxUrl + hash, view.dataString)
    }

    private companion object {
        const val OWN_TRON = "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH"
        const val TRON_TO = "TRiijF7jiddjCA9Y5ERRfwzLe4p7gQVeXj"
        const val BSC_TO = "0xAcC49696e3220Fda85620D44F53D80d98cC07F56"
    }
}
