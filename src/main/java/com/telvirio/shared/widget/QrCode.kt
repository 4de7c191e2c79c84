/*
 * Builds the pairing URI for a code and renders any text as a size × size black-and-white QR
 * bitmap, filled row by row from ZXing's bit matrix.
 */
package com.telvirio.shared.widget

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** 配对二维码：家长端扫 bindUri(code) 绑定这台设备。 */
object QrCode {
    fun bindUri(code: String) = "telvirio://bind?code=$code"

    fun encode(text: String, size: Int): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val px = IntArray(size * size) { if (m[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
    }
}
