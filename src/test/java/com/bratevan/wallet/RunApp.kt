package com.bratevan.wallet

import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The start command: launches MainActivity (through BratevanApp) the way a person would use it, reads the
 * person's actions from the script named by -Drun.script, and after each action prints the screen's text.
 *
 *   mvn -B test -Dtest=RunApp -Drun.script=script.txt [-Drun.seed=stubs/server/seed.json]
 *
 * Script lines: `tap TEXT`, `tag TAG`, `link TEXT` (a link inside a text), `type [TAG_OR_LABEL=]TEXT` (`#N=`: the
 * N-th text field; none: the first), `back`, `scan PAYLOAD`, `finger ok|cancel|new` (at the biometric prompt; new:
 * a new finger is enrolled), `wait MS`, `background SECONDS` (the app is stopped, the clock moves on, the app comes
 * back), `restart` (the app starts anew over what it stored), `pull` (pull to refresh), `credit NETWORK ADDRESS native|usdt RAW` (a transfer from outside), `#` comments. `tag? TAG`: only if shown. `{TAG}` stands for the text last shown under TAG.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    init {
        StandIns.start()
        // -Drun.prefs=FILE: the app data that an earlier install left, as {"prefs name": {"key": "text", ...}}.
        System.getProperty("run.prefs")?.let { f ->
            val all = JSONObject(File(f).readText())
            for (name in all.keys()) RuntimeEnvironment.getApplication().getSharedPreferences(name, 0).edit().apply {
                all.getJSONObject(name).let { p -> p.keys().forEach { putString(it, p.getString(it)) } }
            }.commit()
        }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose)

    @Test
    fun run() {
        show("start")
        val script = File(System.getProperty("run.script") ?: error("-Drun.script=FILE is needed"))
        for (written in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val line = Regex("\\{(\\w+)}").replace(written) { seen[it.groupValues[1]] ?: it.value }
            val arg = line.substringAfter(' ', "")
            if (line.startsWith("tag? ") && compose.onAllNodes(hasTestTag(arg)).fetchSemanticsNodes().isEmpty()) continue
            when (line.substringBefore(' ')) {
                "tap" -> app.tap(arg)
                "tag", "tag?" -> app.tapTag(arg)
                "link" -> app.tapLink(arg)
                "type" -> if ('=' in arg) app.type(arg.substringBefore('='), arg.substringAfter('=')) else app.type("", arg)
                "back" -> app.back()
                "scan" -> StandIns.scan(arg)
                "finger" -> app.finger(arg)
                "wait" -> app.settle(arg.toLong())
                "restart" -> app.restart()
                "background" -> app.background(arg.toLong())
                "pull" -> app.pull()
                "credit" -> arg.split(' ').let { StandIns.credit(it[0], it[1], it[2] == "usdt", it[3].toBigInteger()) }
                else -> error("unknown action: $line")
            }
            app.settle(300)
            show(line)
        }
    }

    /** The text last shown under each test tag: `{TAG}` in a line stands for it, as a person recalls what was shown. */
    private val seen = HashMap<String, String>()

    private fun show(step: String) {
        println("==== $step (uptime ${SystemClock.uptimeMillis()} ms) ====")
        println(app.screen().joinToString("\n"))
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.TestTag), useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { n -> n.config.getOrNull(SemanticsProperties.Text)?.let { seen[n.config[SemanticsProperties.TestTag]] = it.joinToString(" ") } }
    }
}
