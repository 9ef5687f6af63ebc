package com.bratevan.wallet

import android.Manifest
import android.content.pm.Signature
import android.content.pm.SigningInfo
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
import com.bratevan.stub.TronNode
import com.bratevan.wallet.ui.FrameSource
import com.bratevan.wallet.ui.qrFrameSource
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.math.BigInteger
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.jar.JarFile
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
    /** Starts the stand-in server with fresh state from [seed] (default: the seed named by -Drun.seed, else the sample seed). */
    fun start(seed: String = System.getProperty("run.seed") ?: "stubs/server/seed.json"): String {
        KeyStoreStandIn.install()
        return StubServer.start(File(seed)).also { signedUpdate() }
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

    /** Someone outside pays [raw] units of the coin or USDT to [address] on the server's network [path] (e.g. /tron/tron-mainnet). */
    fun credit(path: String, address: String, usdt: Boolean, raw: BigInteger) {
        synchronized(StubServer) {
            StubServer.nodes.getValue(path).run { add(if (usdt) this.usdt else native, key(address), raw) }
            if (!usdt) (StubServer.nodes[path] as? TronNode)?.run { exists += key(address) }
        }
    }

    /**
     * Robolectric's PackageManager reads an APK's package and version but not its signers (Android's signature check
     * needs native zip and mmap parts that the JVM lacks), so the signers of the served update, as the JDK's JarFile
     * check reads them, are handed to it for the file the Updater downloads into (named by the APK's SHA-256). The
     * installed app is signed with the stand-in server's release key.
     */
    private fun signedUpdate() {
        val app = RuntimeEnvironment.getApplication()
        fun signing(certs: List<ByteArray>) = SigningInfo().also { shadowOf(it).setSignatures(certs.map(::Signature).toTypedArray()) }
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing(listOf(StubServer.signerCertificate()))
        val apk = StubServer.updateApk ?: return
        val info = app.packageManager.getPackageArchiveInfo(apk.path, 0) ?: return
        info.signingInfo = signing(JarFile(apk).use { jar ->
            val e = jar.getJarEntry("AndroidManifest.xml")
            jar.getInputStream(e).use { it.readBytes() }
            e.codeSigners.orEmpty().map { it.signerCertPath.certificates[0].encoded }
        })
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        pm.setPackageArchiveInfo(File(app.cacheDir, "updates/$sha.part").path, info)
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
