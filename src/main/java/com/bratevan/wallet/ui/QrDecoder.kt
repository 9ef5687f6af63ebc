package com.bratevan.wallet.ui

import androidx.camera.core.ImageProxy

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * Decodes QR codes from camera frames.
 *
 * Analyses the Y (luma) plane directly, since QR detection only needs luminance.
 */
internal class QrDecoder {
    private val reader: MultiFormatReader =
        MultiFormatReader().apply {
            setHints(
                mapOf(
                    DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                    DecodeHintType.TRY_HARDER to true, // a bit more accurate, slightly slower
                ),
            )
        }

    /** Returns the decoded QR text, or null if no QR code is found in [image]. */
    fun decode(image: ImageProxy): String? {
        // The first plane is luma; an image with no planes yields null.
        val plane = image.planes.firstOrNull() ?: return null

        // get() advances the buffer position, so this copy is the only full read.
        val data = ByteArray(plane.buffer.remaining())
        plane.buffer.get(data)
        val rowStride = plane.rowStride
        val imageWidth = image.width
        val imageHeight = image.height

        // Bounds checks for the Y plane.
        if (data.size < (imageHeight - 1) * rowStride + imageWidth) return null
        // The last row needs no padding, so the plane needs rowStride*(h-1)+w bytes. For 640x480
        // with stride 704 that is 704*479+640 = 337,856.
        if (imageWidth <= 0 || imageHeight <= 0 || rowStride < imageWidth || data.size < rowStride * imageHeight - (rowStride - imageWidth)) return null

        // Stride is passed as the data width and the crop is imageWidth, so row padding is
        // skipped; false means no horizontal flip.
        val source =
            PlanarYUVLuminanceSource(
                data,
                rowStride,
                imageHeight,
                0,
                0,
                imageWidth,
                imageHeight,
                false,
            )
        return try {
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            reader.decodeWithState(bitmap).text
        } catch (e: ReaderException) {
            null // No QR code in this frame.
        } catch (e: RuntimeException) {
            // Other runtime errors while decoding a frame also give null.
            null
        } finally {
            // Reset after every frame so no state carries over; runCatching keeps a failing reset
            // from replacing the result.
            runCatching { reader.reset() }
        }
    }
}
