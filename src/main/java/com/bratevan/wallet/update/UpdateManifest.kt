package com.bratevan.wallet.update

import java.util.Locale
import org.json.JSONObject

/**
 * Manifest validation: refuses anything but an HTTPS URL, a well-formed
 * SHA-256 and a sane, bounded size.
 */
object UpdateManifest {

    /** Largest APK size accepted from a manifest. */
    const val MAX_APK_BYTES: Long = 300L * 1024 * 1024

    /** Upper bound for the manifest JSON size. */
    const val MAX_MANIFEST_BYTES: Int = 64 * 1024

    private val HEX64 = Regex("^[0-9a-f]{64}$")

    /**
     * Parse and strictly validate. Throws [IllegalArgumentException]
     * naming the bad field.
     */
    fun parse(json: String): UpdateInfo {
        val obj = try {
            JSONObject(json)
        } catch (e: Exception) {
            throw IllegalArgumentException("bad json")
        }
        // The -1 default makes a missing or non-numeric field fail the check below.
        val versionCode = obj.optLong("versionCode", -1L)
        require(versionCode > 0L) { "versionCode" }
        val versionName = obj.optString("versionName").trim()
        require(versionName.isNotEmpty() && versionName.length <= 40) { "versionName" }
        val url = obj.optString("url").trim()
        require(url.startsWith("https://") && url.length <= 500 && !url.any { it.isWhitespace() }) {
            "url"
        }
        // Lowercasing first lets uppercase hex pass the lowercase-only HEX64 check.
        val sha = obj.optString("sha256").trim().lowercase(Locale.ROOT)
        require(HEX64.matches(sha)) { "sha256" }
        val size = obj.optLong("size", -1L)
        // The upper bound is 300 MiB, which is 314,572,800 bytes.
        require(size in 1..MAX_APK_BYTES) { "size" }
        // A missing or negative floor becomes 0, which forces nothing for non-negative installed
        // codes.
        val minVersionCode = obj.optLong("minVersionCode", 0L).coerceAtLeast(0L)
        val notes = mutableMapOf<String, String>()
        obj.optJSONObject("notes")?.let { n ->
            for (key in n.keys()) {
                val text = n.optString(key).trim()
                // Blank notes are dropped so the fallback in notesFor can reach a language that
                // has text. Each note is capped at 2000 characters.
                if (text.isNotEmpty()) notes[key] = text.take(2000)
            }
        }
        return UpdateInfo(versionCode, versionName, url, sha, size, minVersionCode, notes)
    }

    /** True when the manifest offers a strictly newer build. */
    fun isNewer(info: UpdateInfo, currentCode: Long): Boolean = info.versionCode > currentCode

    /** True when the installed build is below the manifest's forced
     *  floor, so the update must not be dismissible. */
    fun isForced(info: UpdateInfo, currentCode: Long): Boolean =
        currentCode < info.minVersionCode && isNewer(info, currentCode)

    /** Notes for a locale tag ("zh-CN" → zh, everything else → en),
     *  with fallback to whichever language the manifest carries. */
    fun notesFor(info: UpdateInfo, language: String): String {
        val lang = language.lowercase(Locale.ROOT)
        val key = if (lang.startsWith("zh")) "zh" else "en"
        val fallback = if (key == "zh") "en" else "zh"
        // Falls back from the preferred language to the other one, then to any entry, and yields
        // "" only when the manifest has no non-empty notes.
        return info.notes[key] ?: info.notes[fallback] ?: info.notes.values.firstOrNull() ?: ""
    }

    /** Lowercase-hex encoding for digest comparison. */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(Locale.ROOT, it) }

    /**
     * True when every signing certificate of the update is one we
     * already run with. Empty sets are untrusted by definition: a
     * failed signer lookup must block the update, never pass trivially.
     */
    fun signerTrusted(installed: Set<String>, archive: Set<String>): Boolean =
        installed.isNotEmpty() && archive.isNotEmpty() && installed.containsAll(archive)
}
