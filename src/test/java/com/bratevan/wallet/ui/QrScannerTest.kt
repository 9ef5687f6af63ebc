/*
 * Robolectric Compose tests of QrScanner that replace the global qrFrameSource with a fake, which
 * feeds a fixed payload to the analyzer so scanning runs without a camera. Each test swaps
 * qrFrameSource before setContent. restore puts back the source captured when the instance was
 * built, so the swap does not leak into later tests. The tests check that a payload seen in three
 * frames reaches onResult once, and that without the camera permission the permission text shows
 * and nothing is read.
 */
package com.bratevan.wallet.ui

import android.Manifest
import androidx.camera.core.ImageAnalysis
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.bratevan.wallet.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrScannerTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Read when the test instance is built, before any test body reassigns the global.
     */
    private val camera = qrFrameSource

    @After fun restore() { qrFrameSource = camera }

    /** A frame source that shows [payload] to the analyzer [times] times, as a camera would. */
    private fun showing(payload: String, times: Int) = object : FrameSource {
        @Composable
        override fun Frames(modifier: Modifier, analyzer: ImageAnalysis.Analyzer) {
            // LaunchedEffect(Unit) starts once when Frames enters composition, so the analyzer
            // gets exactly times frames right after setContent.
            LaunchedEffect(Unit) { repeat(times) { analyzer.analyze(StandIns.frame(payload)) } }
        }
    }

    @Test fun codeInViewReachesTheCallerOnce() {
        // Robolectric does not grant runtime permissions unless asked, so the second test, which
        // skips this grant, runs without camera access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Three identical frames, yet the assertion below expects a single call to onResult.
        qrFrameSource = showing("tron:TLsV52sRDL79HXGGm9yzwKibb6BeruhUzy", 3)
        val got = mutableListOf<String>()
        rule.setContent { QrScanner(onResult = { got += it }, onClose = {}) }
        // Lets the LaunchedEffect deliver its frames before the list is checked.
        rule.waitForIdle()
        assertEquals(listOf("tron:TLsV52sRDL79HXGGm9yzwKibb6BeruhUzy"), got)
    }

    @Test fun withoutCameraPermissionNoFrameIsRead() {
        qrFrameSource = showing("anything", 1)
        val got = mutableListOf<String>()
        rule.setContent { QrScanner(onResult = { got += it }, onClose = {}) }
        rule.onNodeWithText(RuntimeEnvironment.getApplication().getString(com.bratevan.wallet.R.string.scan_permission)).assertExists()
        assertEquals(emptyList<String>(), got)
    }
}
