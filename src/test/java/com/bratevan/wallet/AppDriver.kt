package com.bratevan.wallet

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.bratevan.wallet.ui.WalletViewModel
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Works the running app as a person would: the start command and the job tests share it. */
class AppDriver(private val compose: AndroidComposeTestRule<*, MainActivity>) {
    val vm: WalletViewModel get() = ViewModelProvider(compose.activity)[WalletViewModel::class.java]

    /** Taps the node showing exactly [text], else the first whose text contains it. */
    fun tap(text: String) {
        val exact = compose.onAllNodes(hasText(text))
        (if (exact.fetchSemanticsNodes().isNotEmpty()) exact else compose.onAllNodes(hasText(text, substring = true)))[0].scrolledClick()
        settle(300)
    }

    fun tapTag(tag: String) { compose.onAllNodes(hasTestTag(tag))[0].scrolledClick(); settle(300) }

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

    /** The text a person sees: texts, field contents and icon descriptions, in tree order. */
    fun screen(): List<String> = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { screenText(it) }

    fun shows(text: String) = screen().any { text in it }

    /** Waits up to [ms] for [text] to show. */
    fun await(text: String, ms: Long = 10_000): Boolean {
        var left = ms
        while (!shows(text) && left > 0) { settle(100); left -= 100 }
        return shows(text)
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

    /** Brings a node inside a scrolling page into view first: a click outside the window reaches nothing. */
    private fun SemanticsNodeInteraction.scrolledClick() { runCatching { performScrollTo() }; performClick() }

    init {
        // androidx keeps the first test's Application in a static view-model factory, so the next test's view
        // model would read the first one's data: each test starts afresh.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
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
