/*
 * Tests how UpdateManifest parses and judges a JSON update manifest. manifest() builds a valid
 * baseline and lets a case overwrite single keys, so each case differs from a known good manifest
 * by one field. The cases cover normalizing (lowercased hash, negative minVersionCode raised to 0,
 * blank notes dropped), one rejection per bad field with the key as the message, the forced and
 * newer checks against an installed version code, and the signer check.
 */
package com.bratevan.wallet.update

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateManifestTest {
    /**
     * 64 upper-case hex characters, the length of a SHA-256 digest in hex, so the parsed value can
     * be checked to be lowercased.
     */
    private val sha = "AB".repeat(32)
    private fun manifest(vararg change: Pair<String, Any?>) = JSONObject()
        .put("versionCode", 14).put("versionName", "1.0").put("url", "https://u.example/a.apk")
        .put("sha256", sha).put("size", 1000).put("minVersionCode", -3)
        .put("notes", JSONObject().put("en", "fixes").put("zh", "  "))
        .apply { change.forEach { (k, v) -> put(k, v) } }.toString()

    @Test fun parsesAndNormalizes() {
        val info = UpdateManifest.parse(manifest())
        assertEquals(sha.lowercase(), info.sha256)
        // The baseline's minVersionCode of -3 comes back as 0.
        assertEquals(0L, info.minVersionCode)
        // The blank zh note is dropped, so Chinese falls back to English.
        assertEquals("fixes", UpdateManifest.notesFor(info, "zh-CN"))
    }

    @Test fun rejectsEachBadField() {
        listOf(
            "url" to "http://u.example/a.apk", "sha256" to "ab", "size" to 0,
            "size" to UpdateManifest.MAX_APK_BYTES + 1, "versionCode" to null, "versionName" to " ",
        ).forEach { (k, v) ->
            val e = assertThrows(IllegalArgumentException::class.java) { UpdateManifest.parse(manifest(k to v)) }
            // The message must be exactly the offending key, which tells the six rejections apart.
            assertEquals(k, e.message)
        }
        assertThrows(IllegalArgumentException::class.java) { UpdateManifest.parse("not json") }
    }

    @Test fun forcedOnlyBelowFloorAndNewer() {
        val info = UpdateManifest.parse(manifest("minVersionCode" to 12))
        // With a floor of 12, an installed 11 is forced and 12 is not, and an installed 14 equals
        // the manifest's versionCode, so it is not newer.
        assertTrue(UpdateManifest.isForced(info, 11))
        assertFalse(UpdateManifest.isForced(info, 12))
        assertFalse(UpdateManifest.isNewer(info, 14))
    }

    @Test fun signerMustBeKnownAndNonEmpty() {
        // The second set must be non-empty and inside the first: {a} within {a, b} passes, {a, c}
        // within {a} fails, and an empty set fails.
        assertTrue(UpdateManifest.signerTrusted(setOf("a", "b"), setOf("a")))
        assertFalse(UpdateManifest.signerTrusted(setOf("a"), setOf("a", "c")))
        assertFalse(UpdateManifest.signerTrusted(setOf("a"), emptySet()))
    }
}
