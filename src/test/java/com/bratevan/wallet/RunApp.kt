package com.bratevan.wallet

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.LocaleList
import android.os.SystemClock
import android.provider.OpenableColumns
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
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start command: launches MainActivity (through BratevanApp) the way a person would use it, reads the
 * person's actions from the script named by -Drun.script, and after each action prints the screen's text, the
 * activities that the app started and the clipboard's new text.
 *
 *   mvn -B test -Dtest=RunApp -Drun.script=script.txt [-Drun.seed=stubs/server/seed.json]
 *
 * Script lines: `tap TEXT`, `tag TAG`, `link TEXT` (a link inside a text), `type [TAG_OR_LABEL=]TEXT` (`#N=`: the
 * N-th text field; none: the first), `back`, `scan PAYLOAD`, `finger ok|cancel|new` (at the biometric prompt; new:
 * a new finger is enrolled), `wait MS`, `background SECONDS` (the app is stopped, the clock moves on, the app comes
 * back), `restart` (the app starts anew over what it stored), `pull` (pull to refresh), `allow installs` (from this app, in the system settings), `credit NETWORK ADDRESS native|usdt RAW` (a transfer from outside), `#` comments. `tag? TAG`: only if shown. `{TAG}` stands for the text last shown under TAG.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    init {
        // -Drun.locale=TAG (e.g. zh-CN): the device's system language, set before the app starts.
        System.getProperty("run.locale")?.let { tag ->
            RuntimeEnvironment.setQualifiers("+b+" + tag.replace('-', '+'))
            LocaleList.setDefault(LocaleList.forLanguageTags(tag))
        }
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
                "allow" -> if (arg == "installs") shadowOf(application.packageManager).setCanRequestPackageInstalls(true) else error("unknown action: $line")
                "credit" -> arg.split(' ').let { StandIns.credit(it[0], it[1], it[2] == "usdt", it[3].toBigInteger()) }
                else -> error("unknown action: $line")
            }
            app.settle(300)
            show(line)
        }
    }

    /** An intent's action, data, type, shared text and file, and for a chooser the intent inside it. */
    private fun described(intent: Intent): String = listOfNotNull(
        intent.action,
        intent.dataString?.let { "data=$it" },
        intent.type?.let { "type=$it" },
        intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { "text=\"$it\"" },
        intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { uri ->
            application.contentResolver.query(uri, null, null, null, null)?.use { c ->
                c.moveToFirst()
                "file=" + c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) + " (" + c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)) + " bytes)"
            }
        },
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { "intent=[" + described(it) + "]" },
    ).joinToString(" ")

    /** The text last shown under each test tag: `{TAG}` in a line stands for it, as a person recalls what was shown. */
    private val seen = HashMap<String, String>()

    private val application get() = RuntimeEnvironment.getApplication()
    private var clip: String? = null

    private fun show(step: String) {
        println("==== $step (uptime ${SystemClock.uptimeMillis()} ms) ====")
        println(app.screen().joinToString("\n"))
        // What the app handed to the system since the last action: the activities it started, the clipboard.
        generateSequence { shadowOf(application).nextStartedActivity }.forEach { if (step != "start") println(">> started: " + described(it)) }
        val now = application.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()
        if (now != clip) println(">> clipboard: $now")
        clip = now
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.TestTag), useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { n -> n.config.getOrNull(SemanticsProperties.Text)?.let { seen[n.config[SemanticsProperties.TestTag]] = it.joinToString(" ") } }
    }
}
