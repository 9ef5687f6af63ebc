package com.bratevan.wallet

import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
 * Script lines: `tap TEXT`, `tag TAG`, `type TAG_OR_LABEL=TEXT`, `back`, `scan PAYLOAD`, `wait MS`,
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
                "tap" -> compose.onAllNodes(hasText(arg, substring = true)).onFirst().performClick()
                "tag" -> compose.onAllNodes(hasTestTag(arg)).onFirst().performClick()
                "type" -> {
                    val (field, text) = arg.split('=', limit = 2)
                    val byTag = compose.onAllNodes(hasTestTag(field)).fetchSemanticsNodes()
                    (if (byTag.isNotEmpty()) compose.onAllNodes(hasTestTag(field)) else compose.onAllNodes(hasText(field, substring = true)))
                        .onFirst().performTextReplacement(text)
                }
                "back" -> compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
                "scan" -> StandIns.scan(arg)
                "wait" -> { ShadowSystemClock.advanceBy(Duration.ofMillis(arg.toLong())); Thread.sleep(arg.toLong().coerceAtMost(3_000)) }
                "background" -> {
                    compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
                    ShadowSystemClock.advanceBy(Duration.ofSeconds(arg.toLong()))
                    compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
                }
                else -> error("unknown action: $line")
            }
            compose.waitForIdle()
            show(line)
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
