package com.bratevan.wallet.ui

import android.Manifest
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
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

    private val camera = qrFrameSource

    @After fun restore() { qrFrameSource = camera }

    /** A frame source that shows [payload] to the analyzer [times] times, as a camera would. */
    private fun showing(payload: String, times: Int) = object : FrameSource {
        @Composable
        override fun Frames(modifier: Modifier, analyzer: ImageAnalysis.Analyzer) {
            LaunchedEffect(Unit) { repeat(times) { analyzer.analyze(frame(payload)) } }
        }
    }

    @Test fun codeInViewReachesTheCallerOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        qrFrameSource = showing("tron:TLsV52sRDL79HXGGm9yzwKibb6BeruhUzy", 3)
        val got = mutableListOf<String>()
        rule.setContent { QrScanner(onResult = { got += it }, onClose = {}) }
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

    /** A 240×240 luma frame with [payload] as a QR code, row stride padded as cameras do. */
    private fun frame(payload: String): ImageProxy {
        val size = 240
        val stride = 256
        val m = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size)
        val y = ByteArray(stride * size) { i -> if (i % stride < size && m[i % stride, i / stride]) 0 else -1 }
        val plane = proxy<ImageProxy.PlaneProxy> {
            when (it) { "getBuffer" -> ByteBuffer.wrap(y); "getRowStride" -> stride; "getPixelStride" -> 1; else -> null }
        }
        return proxy { when (it) { "getPlanes" -> arrayOf(plane); "getWidth", "getHeight" -> size; else -> null } }
    }

    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T
}
