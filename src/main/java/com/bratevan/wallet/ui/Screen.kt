package com.bratevan.wallet.ui

import com.bratevan.wallet.chain.PreparedTx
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

    data class SetPassword(val mnemonic: String?, val next: AfterPassword) : Screen
    data class Home(val addresses: List<ChainAddress>) : Screen
    /**
     * Screens from here on carry the Home they came from, so going back can reuse its address
     * list.
     */
    data class Receive(val home: Home, val index: Int) : Screen
    data class Send(val home: Home, val from: ChainAddress, val kind: TxKind,
                    val prefillTo: String = "", val prefillAmount: String = "") : Screen
    data class Confirm(val home: Home, val tx: PreparedTx,
                       val duplicate: Boolean = false,
                       val recipient: RecipientInfo? = null) : Screen
    /**
     * uncertain defaults to false, so a result is marked uncertain only when the caller passes it.
     */
    data class TxResult(val home: Home, val tx: PreparedTx, val txid: String, val uncertain: Boolean = false) : Screen
    /**
     * back holds the screen to return to, so this help screen can be opened from any screen
     * without a fixed parent.
     */
    data class FeeHelp(val home: Home, val chainId: String, val need: BigInteger?, val back: Screen) : Screen
    data class Legal(val doc: String, val back: Screen) : Screen
    data class Created(val addresses: List<ChainAddress>) : Screen
    data class ViewMnemonic(val home: Home, val words: List<String>) : Screen
    data object Unlock : Screen
    data class Error(val message: String) : Screen
}
