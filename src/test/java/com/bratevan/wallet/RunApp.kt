package com.bratevan.wallet

import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
 * Script lines: `tap TEXT`, `tag TAG`, `type [TAG_OR_LABEL=]TEXT` (`#N=`: the N-th text field; none: the first),
 * `back`, `scan PAYLOAD`, `wait MS`, `background SECONDS` (the app is stopped, the clock moves on, the app comes
 * back), `restart` (the app starts anew over what it stored), `pull` (pull to refresh), `credit NETWORK ADDRESS native|usdt RAW`
 * (a transfer from outside), `#` comments.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    init { StandIns.start() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)

    @Test
    fun run() {
        show("start")
        val script = File(System.getProperty("run.script") ?: error("-Drun.script=FILE is needed"))
        for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val arg = line.substringAfter(' ', "")
            when (line.substringBefore(' ')) {
                "tap" -> app.tap(arg)
                "tag" -> app.tapTag(arg)
                "type" -> if ('=' in arg) app.type(arg.substringBefore('='), arg.substringAfter('=')) else app.type("", arg)
                "back" -> compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
                "scan" -> StandIns.scan(arg)
                "wait" -> app.settle(arg.toLong())
                "restart" -> app.restart()
                "background" -> {
                    compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
                    ShadowSystemClock.advanceBy(Duration.ofSeconds(arg.toLong()))
                    compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
                }
                "pull" -> app.pull()
                "credit" -> arg.split(' ').let { StandIns.credit(it[0], it[1], it[2] == "usdt", it[3].toBigInteger()) }
                else -> error("unknown action: $line")
            }
            app.settle(300)
            show(line)
        }
    }

    private fun show(step: String) {
        println("==== $step (uptime ${SystemClock.uptimeMillis()} ms) ====")
        println(app.screen().joinToString("\n"))
    }
}
