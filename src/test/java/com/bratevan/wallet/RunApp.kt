package com.bratevan.wallet

import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * The start command: launches MainActivity (through BratevanApp) the way a person would use it, reads the
 * person's actions from the script named by -Drun.script, and after each action prints the screen's text.
 *
 *   mvn -B test -Dtest=RunApp -Drun.script=script.txt [-Drun.seed=stubs/server/seed.json]
 *
 * Script lines: `tap TEXT`, `tag TAG`, `type [TAG_OR_LABEL=]TEXT` (`#N=`: the N-th text field; none: the first), `back`, `scan PAYLOAD`, `wait MS`,
 * `background SECONDS` (the app is stopped, the clock moves on, the app comes back), `#` comments.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    init { StandIns.start() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        show("start")
        val script = File(System.getProperty("run.script") ?: error("-Drun.script=FILE is needed"))
        for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val verb = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            when (verb) {
                "tap" -> {  // the node showing exactly TEXT, else the first that contains it
                    val exact = compose.onAllNodes(hasText(arg))
                    (if (exact.fetchSemanticsNodes().isNotEmpty()) exact else compose.onAllNodes(hasText(arg, substring = true)))
                        .onFirst().performClick()
                }
                "tag" -> compose.onAllNodes(hasTestTag(arg)).onFirst().performClick()
                "type" -> {
                    val (field, text) = if ('=' in arg) arg.split('=', limit = 2) else listOf("", arg)
                    val nth = field.removePrefix("#").toIntOrNull()  // #N: the N-th text field
                    val named = if (field.isEmpty() || nth != null) hasSetTextAction() else hasTestTag(field) or hasText(field, substring = true)
                    compose.onAllNodes(hasSetTextAction() and named)[(nth ?: 1) - 1].performTextReplacement(text)
                }
                "back" -> compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
                "scan" -> StandIns.scan(arg)
                "wait" -> settle(arg.toLong())
                "background" -> {
                    compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
                    ShadowSystemClock.advanceBy(Duration.ofSeconds(arg.toLong()))
                    compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
                }
                else -> error("unknown action: $line")
            }
            settle(300)
            show(line)
        }
    }

    /** Lets [ms] pass on the app's clock and in real time, in steps, so background work and the main thread take turns. */
    private fun settle(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50)
            Thread.sleep(step)
            ShadowSystemClock.advanceBy(Duration.ofMillis(step))
            compose.waitForIdle()
            left -= step
        }
    }

    private fun show(step: String) {
        println("==== $step (uptime ${SystemClock.uptimeMillis()} ms) ====")
        println(screenText(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
    }
}

private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirst() = this[0]

/** The text a person sees: texts, field contents and icon descriptions, in tree order. */
internal fun screenText(node: SemanticsNode): List<String> {
    val c = node.config
    val own = listOfNotNull(
        c.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
        c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
    ).filter { it.isNotBlank() }
    return own + node.children.flatMap { screenText(it) }
}
