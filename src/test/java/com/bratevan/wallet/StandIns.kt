package com.bratevan.wallet

import android.Manifest
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.bratevan.stub.StubServer
import com.bratevan.stub.TronNode
import com.bratevan.wallet.ui.FrameSource
import com.bratevan.wallet.ui.qrFrameSource
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.math.BigInteger
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The hosts' parts for the start command and the tests: the stand-in server (stubs/server) that ProxyClient and
 * Updater reach through their settings, and a stand-in camera that shows the app's scanner a QR code.
 */
object StandIns {
    /** Starts the stand-in server with fresh state from the seed named by -Drun.seed (default: the sample seed). */
    fun start(): String = StubServer.start(File(System.getProperty("run.seed") ?: "stubs/server/seed.json"))

    /** Someone outside pays [raw] units of the coin or USDT to [address] on the server's network [path] (e.g. /tron/tron-mainnet). */
    fun credit(path: String, address: String, usdt: Boolean, raw: BigInteger) {
        synchronized(StubServer) {
            StubServer.nodes.getValue(path).run { add(if (usdt) this.usdt else native, key(address), raw) }
            if (!usdt) (StubServer.nodes[path] as? TronNode)?.run { exists += key(address) }
        }
    }

    /** Puts [payload] as a QR code in front of the camera: the open scanner reads it [times] times. */
    fun scan(payload: String, times: Int = 3) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        qrFrameSource = object : FrameSource {
            @Composable
            override fun Frames(modifier: Modifier, analyzer: ImageAnalysis.Analyzer) {
                LaunchedEffect(payload) { repeat(times) { analyzer.analyze(frame(payload)) } }
            }
        }
    }

    /** A 240×240 luma frame with [payload] as a QR code, row stride padded as cameras do. */
    fun frame(payload: String): ImageProxy {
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
