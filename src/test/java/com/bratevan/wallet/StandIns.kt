package com.bratevan.wallet

import android.Manifest
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import android.hardware.biometrics.BiometricPrompt
import com.bratevan.stub.StubServer
import com.bratevan.wallet.ui.FrameSource
import com.bratevan.wallet.ui.qrFrameSource
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.util.concurrent.Executor

/**
 * The hosts' parts for the start command and the tests: the stand-in server (stubs/server) that ProxyClient and
 * Updater reach through their settings, a stand-in camera that shows the app's scanner a QR code, the
 * AndroidKeyStore stand-in and a finger on the sensor of Robolectric's biometric prompt.
 */
object StandIns {
    /** Starts the stand-in server with fresh state from the seed named by -Drun.seed (default: the sample seed). */
    fun start(): String {
        KeyStoreStandIn.install()
        // Robolectric makes a new Application for each test, but androidx keeps the first in a static factory, which
        // would hand it to the next tests' view models, with the first test's stored data.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        return StubServer.start(File(System.getProperty("run.seed") ?: "stubs/server/seed.json"))
    }

    /**
     * The open biometric prompt of [activity] gets a finger: "ok" a known one, "cancel" leaves the prompt; "new"
     * enrols a new finger, which invalidates the biometric keys. Robolectric's ShadowBiometricPrompt reports a
     * success without the CryptoObject that the app passed and a device hands back, so the success goes to the
     * session's callback here with that CryptoObject.
     */
    fun finger(activity: FragmentActivity, what: String) {
        if (what == "new") return KeyStoreStandIn.invalidate()
        if (what == "cancel") return ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
        val session = ReflectionHelpers.getStaticField<Any?>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
            ?: error("no biometric prompt is open")
        @Suppress("UNCHECKED_CAST")
        val asked = ViewModelProvider(activity)[Class.forName("androidx.biometric.BiometricViewModel") as Class<ViewModel>]
        val cipher = ReflectionHelpers.callInstanceMethod<androidx.biometric.BiometricPrompt.CryptoObject>(asked, "getCryptoObject").cipher!!
        val result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
            from(BiometricPrompt.CryptoObject::class.java, BiometricPrompt.CryptoObject(cipher)),
            from(Int::class.java, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
        ReflectionHelpers.setStaticField(ShadowBiometricPrompt::class.java, "currentAuthenticateSession", null)
        val callback = ReflectionHelpers.getField<BiometricPrompt.AuthenticationCallback>(session, "callback")
        ReflectionHelpers.getField<Executor>(session, "executor").execute { callback.onAuthenticationSucceeded(result) }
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
