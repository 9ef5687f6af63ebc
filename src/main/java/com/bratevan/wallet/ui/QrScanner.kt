/*
 * Reads QR codes from camera frames and reports each new text to the caller. QrScanner asks for
 * the camera permission and builds one analyzer that decodes each frame with QrDecoder, drops
 * repeats and posts new text to the main thread. It hands that analyzer to whatever FrameSource
 * qrFrameSource holds. The default source binds a preview and an image analysis use case of the
 * back camera to the lifecycle owner, and undoes the binding when it leaves composition. Two open
 * flags, one in each layer, stop late work after disposal: a camera bind that completes late, and
 * results queued after the scanner closes.
 */
package com.bratevan.wallet.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bratevan.wallet.R
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** Hands camera frames to an analyzer while it is in composition, and shows what it sees. */
interface FrameSource {
    @Composable
    fun Frames(modifier: Modifier, analyzer: ImageAnalysis.Analyzer)
}

/** The frame source [QrScanner] reads: the camera, unless a host without one puts its own here. */
var qrFrameSource: FrameSource = CameraFrames

/** The back camera through CameraX: a preview and ImageAnalysis frames, bound to the lifecycle. */
private object CameraFrames : FrameSource {
    @Composable
    override fun Frames(modifier: Modifier, analyzer: ImageAnalysis.Analyzer) {
        val ctx = LocalContext.current
        val owner = LocalLifecycleOwner.current
        // Remembered so that one PreviewView lasts across recompositions; the effect below feeds
        // its surface to the preview.
        val view = remember { PreviewView(ctx) }
        AndroidView({ view }, modifier)
        // Keyed on the lifecycle owner only. The analyzer is captured when the effect starts, so a
        // different analyzer passed later is not used until the owner changes.
        DisposableEffect(owner) {
            // Frames are analysed on this one background thread. KEEP_ONLY_LATEST drops frames
            // that arrive while the analyzer is busy, so frames do not queue up.
            val executor = Executors.newSingleThreadExecutor()
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                .also { it.setAnalyzer(executor, analyzer) }
            val provider = ProcessCameraProvider.getInstance(ctx)
            // Cleared on dispose. The provider future may complete later, and its listener then
            // skips binding a camera to a screen that is gone.
            var open = true
            // A camera that fails to bind leaves the preview black; the user closes the scanner.
            provider.addListener({
                if (open) runCatching {
                    provider.get().bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                }
            }, ContextCompat.getMainExecutor(ctx))
            onDispose {
                open = false
                analysis.clearAnalyzer()
                // get() would block while the provider is still pending, so unbinding is tried
                // only once it has completed. If it never completed, the listener never ran and
                // nothing was bound.
                if (provider.isDone) runCatching { provider.get().unbind(preview, analysis) }
                // shutdown lets an analysis that is already running finish, and accepts no new
                // work.
                executor.shutdown()
            }
        }
    }
}

/**
 * Full-screen QR scanner over the current screen. Each newly read text goes to [onResult] on the
 * main thread; the caller closes the scanner, or keeps it open to read another code. [hint] is the
 * line shown under the viewfinder.
 */
@Composable
fun QrScanner(onResult: (String) -> Unit, onClose: () -> Unit, hint: Int = R.string.scan_hint) {
    val ctx = LocalContext.current
    // Read once, on first composition; after that only the permission result below changes it.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Asks once when the scanner opens, and only if the camera permission is not granted yet.
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.CAMERA) }
    // The analyzer is remembered once, so it calls through this state to reach the newest
    // onResult.
    val deliver by rememberUpdatedState(onResult)
    // Results still queued when the scanner closes are dropped.
    val open = remember { AtomicBoolean(true) }
    DisposableEffect(Unit) { onDispose { open.set(false) } }
    val analyzer = remember {
        val decoder = QrDecoder()
        val main = ContextCompat.getMainExecutor(ctx)
        // Touched only on the analyzer thread; a code held in view is delivered once.
        var last: String? = null
        ImageAnalysis.Analyzer { image ->
            val text = try { decoder.decode(image) } finally { image.close() }
            // A frame with no code leaves last unchanged, so reading A, nothing, A, B, A delivers
            // A, B, A.
            if (text != null && text != last) {
                last = text
                // The open check runs on the main thread at delivery time, not when the result is
                // posted.
                main.execute { if (open.get()) deliver(text) }
            }
        }
    }
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize().background(Color.Black).testTag("qr_scanner")) {
        if (granted) {
            qrFrameSource.Frames(Modifier.fillMaxSize(), analyzer)
            // This rounded square is a drawn guide only; it is not passed to the frame source or
            // the analyzer.
            Box(
                Modifier.align(Alignment.Center).size(240.dp)
                    .border(2.dp, Color.White, RoundedCornerShape(18.dp)),
            )
        } else {
            Column(Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(tr(R.string.scan_permission), color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                TvButton(tr(R.string.scan_open_settings), {
                    // Opens this app's settings page. runCatching stops a failed start of that
                    // activity from crashing the scanner.
                    runCatching {
                        ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", ctx.packageName, null)))
                    }
                }, kind = BtnKind.SECONDARY)
            }
        }
        // Composed after the camera or permission content, so the close button and the hint sit on
        // top, inside the safe drawing area, in both cases.
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            IconButton(onClick = onClose, modifier = Modifier.padding(8.dp).size(44.dp).testTag("scan_close")) {
                Icon(painterResource(R.drawable.ic_close), tr(R.string.cancel), tint = Color.White)
            }
            Spacer(Modifier.weight(1f))
            Text(
                tr(hint), color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(start = 32.dp, end = 32.dp, bottom = 48.dp),
            )
        }
    }
}
