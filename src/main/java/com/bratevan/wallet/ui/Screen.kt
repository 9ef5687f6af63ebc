package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.FeeQuote
import com.bratevan.wallet.chain.PreparedTx
import com.bratevan.wallet.chain.TronSponsor
import com.bratevan.wallet.chain.TxKind
import com.bratevan.wallet.wallet.ChainAddress
import java.math.BigInteger

/** Navigation: the current screen is the state. */
sealed interface Screen {
    data object Loading : Screen
    data object Welcome : Screen
    data object CreateIntro : Screen
    data class ShowMnemonic(val words: List<String>) : Screen
    data class VerifyMnemonic(val words: List<String>, val positions: List<Int>) : Screen
    data object Import : Screen
    /** Importing one more wallet from inside the app; back returns to [home]. */
    data class ImportWallet(val home: Home) : Screen

    data class SetPassword(val mnemonic: String?, val next: AfterPassword) : Screen
    data class Home(val addresses: List<ChainAddress>) : Screen
    /**
     * Screens from here on carry the Home they came from, so going back can reuse its address
     * list.
     */
    data class Receive(val home: Home, val index: Int) : Screen
    data class Send(val home: Home, val from: ChainAddress, val kind: TxKind,
                    val prefillTo: String = "", val prefillAmount: String = "") : Screen
    /**
     * The fee is paid by a [sponsor] quote in USDT, by a TRON energy [rent], or in the native coin:
     * the use flags say which one is picked, the ok flags which ones the balances cover; [payable]
     * means a real gas estimate exists.
     */
    data class Confirm(val home: Home, val tx: PreparedTx,
                       val duplicate: Boolean = false,
                       val recipient: RecipientInfo? = null,
                       val sponsor: FeeQuote?, val useSponsor: Boolean, val sponsorOk: Boolean,
                       val nativeOk: Boolean,
                       val rent: TronSponsor.RentOffer?, val useRent: Boolean, val rentOk: Boolean,
                       val payable: Boolean, val nativeFee: BigInteger?, val autoSelect: String?) : Screen
    /**
     * uncertain defaults to false, so a result is marked uncertain only when the caller passes it.
     */
    data class TxResult(val home: Home, val tx: PreparedTx, val txid: String, val uncertain: Boolean = false,
                        val quote: FeeQuote? = null, val tronSponsored: Boolean = false,
                        val ready: Boolean = false, val feeTotal: BigInteger? = null,
                        val pending: Boolean = true, val confirmed: Boolean = false) : Screen
    /**
     * back holds the screen to return to, so this help screen can be opened from any screen
     * without a fixed parent.
     */
    data class FeeHelp(val home: Home, val chainId: String, val need: BigInteger?, val back: Screen) : Screen
    data class Legal(val doc: String, val back: Screen) : Screen
    data class Created(val addresses: List<ChainAddress>) : Screen
    data class ViewMnemonic(val home: Home, val words: List<String>, val privateKey: Boolean = false) : Screen
    data class Transaction(val home: Home, val entry: ChainRecord) : Screen
    data object Unlock : Screen
    data class Error(val message: String) : Screen
}
