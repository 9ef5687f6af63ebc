package com.bratevan.wallet

import android.view.KeyEvent
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.bratevan.wallet.ui.WalletViewModel
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Works the running app as a person would: the start command and the job tests share it. */
class AppDriver(private val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    init {
        // androidx keeps its view-model factory, with the Application it was made for, across tests: each test
        // gets a new Application, so the factory is dropped before the activity starts.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
        // FileProvider likewise keeps the folders of the Application it first served.
        (FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; get(null) } as HashMap<*, *>).clear()
    }

    val vm: WalletViewModel get() = ViewModelProvider(compose.activity)[WalletViewModel::class.java]

    /** Taps the node showing exactly [text], else the first whose text contains it; an open dialog's nodes first. */
    fun tap(text: String) {
        val exact = compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
            ?: compose.onAllNodes(hasText(text))
        (if (exact.fetchSemanticsNodes().isNotEmpty()) exact else compose.onAllNodes(hasText(text, substring = true)))[0].scrolledClick()
        settle(300)
    }

    /** Taps the node with [tag], once it shows (a banner or a result comes after the server's answer). */
    fun tapTag(tag: String) {
        awaitThat(5_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasTestTag(tag))[0].scrolledClick()
        settle(300)
    }

    /** Types into the field with test tag or label [field]; "#N" is the N-th text field, "" the first. */
    fun type(field: String, text: String) {
        val nth = field.removePrefix("#").toIntOrNull()
        val named = if (field.isEmpty() || nth != null) hasSetTextAction() else hasTestTag(field) or hasText(field, substring = true)
        compose.onAllNodes(hasSetTextAction() and named)[(nth ?: 1) - 1].performTextReplacement(text)
        settle(300)
    }

    /** Lets [ms] pass on the app's clock and in real time, in steps, so background work and the main thread take turns. */
    fun settle(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50)
            Thread.sleep(step)
            ShadowSystemClock.advanceBy(Duration.ofMillis(step))
            compose.waitForIdle()
            left -= step
        }
    }

    /** The text a person sees: texts, field contents and icon descriptions, in tree order, dialogs after the screen. */
    fun screen(): List<String> = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::screenText)

    fun shows(text: String) = screen().any { text in it }

    /** Waits up to [ms] for [text] to show. */
    fun await(text: String, ms: Long = 10_000): Boolean = awaitThat(ms) { shows(text) }

    /** Waits up to [ms] for the node with test tag [tag] to show [text] (balances come in one chain after another), then checks it. */
    fun expectTag(tag: String, text: String, ms: Long = 10_000) {
        awaitThat(ms) { compose.onAllNodes(hasTestTag(tag) and hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).assertTextContains(text)
    }

    /** The back button: the topmost window takes it first, as on a device, so an open dialog or sheet closes. */
    fun back() {
        compose.runOnUiThread {
            val top = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").last()
            if (top == compose.activity.window.decorView) compose.activity.onBackPressedDispatcher.onBackPressed()
            else for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) top.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        }
        settle(300)
    }

    /** Sends the app to the background, lets [seconds] pass on its clock, then brings it back. */
    fun background(seconds: Long) {
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        settle(300)
    }

    /** Starts the app anew over what it has stored, as after the process ended: a new view model, a new activity. */
    fun restart() {
        compose.activity.viewModelStore.clear()
        compose.activityRule.scenario.recreate()
        settle(300)
    }

    /** Restores the funded test wallet from its phrase as a new user would, and waits for Home. */
    fun restore(phrase: String = PHRASE, password: String = PASSWORD) {
        check(await("I already have a wallet")) { screen().joinToString("\n") }
        tap("I already have a wallet")
        type("", phrase)
        tap("I agree to the Terms")
        tap("Import")
        type("#1", password)
        type("#2", password)
        tap("Done")
        check(await("Total balance")) { screen().joinToString("\n") }
    }

    /** Taps the link [text] inside a longer text. */
    fun tapLink(text: String) {
        val node = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)[0]
        val all = node.fetchSemanticsNode().config[SemanticsProperties.Text][0]
        val i = all.getLinkAnnotations(0, all.length).indexOfFirst { all.substring(it.start, it.end) == text }
        node.onChildren().filter(hasClickAction())[i].performSemanticsAction(SemanticsActions.OnClick)
        settle(300)
    }

    /** A finger on the sensor at the biometric prompt: "ok", "cancel" or "new" ([StandIns.finger]). */
    fun finger(what: String) { compose.runOnUiThread { StandIns.finger(compose.activity, what) }; settle(300) }

    /** Pulls the first scrolling list down, as to refresh it. */
    fun pull() { compose.onAllNodes(hasScrollAction())[0].performTouchInput { swipeDown() }; settle(300) }

    /** Waits up to [ms] for [done], for state that the screen does not show. */
    fun awaitThat(ms: Long = 10_000, done: () -> Boolean): Boolean {
        var left = ms
        while (!done() && left > 0) { settle(100); left -= 100 }
        return done()
    }

    /**
     * Brings a node inside a scrolling page into view first: a click outside the window reaches nothing. One still
     * below the small test screen (a phone shows it, e.g. the account sheet's last button) gets its click action.
     */
    private fun SemanticsNodeInteraction.scrolledClick() {
        runCatching { performScrollTo() }
        if (isDisplayed()) performClick() else performSemanticsAction(SemanticsActions.OnClick)
    }

    companion object {
        /** Account 0 of this phrase is funded in stubs/server/seed.json. */
        const val PHRASE = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
        const val PASSWORD = "Passw0rd!x"
    }
}

private fun screenText(node: SemanticsNode): List<String> {
    val c = node.config
    val own = listOfNotNull(
        c.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
        c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
    ).filter { it.isNotBlank() }
    return own + node.children.flatMap { screenText(it) }
}
