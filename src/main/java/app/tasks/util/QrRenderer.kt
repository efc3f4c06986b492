/*
 * Encodes text as a QR code with a one-module margin and copies the bit matrix into a square
 * black-and-white bitmap, pixel by pixel.
 */
package app.tasks.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Renderiza un texto como código QR en un Bitmap. */
object QrRenderer {
    fun render(text: String, size: Int = 768): Bitmap {
        val hints = mapOf(EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val row = y * size
            for (x in 0 until size) {
                // Pixels are stored row by row, so (x, y) maps to index y * size + x.
                pixels[row + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
