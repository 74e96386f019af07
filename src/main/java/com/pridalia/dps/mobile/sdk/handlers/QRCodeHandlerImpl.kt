/*
 * Reads a QR code from a camera picture or a gallery image, reusing the permission-gated flows of
 * PhotosHandlerImpl. The bitmap's pixels pass through ZXing's RGBLuminanceSource, HybridBinarizer
 * and QRCodeReader. The decoded text reaches the page as a quoted string; a ReaderException shows
 * an alert instead.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.graphics.Bitmap

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.utils.PermissionUtil

import org.json.JSONObject

class QRCodeHandlerImpl(
  private val fragment: BridgeFragment,
  private val evaluateJS: (script: String) -> Unit
) : QRCodeHandler {

  override fun scanQRCode() {
    PhotosHandlerImpl.takePicture(fragment) { sendQRCode(it) }
  }

  override fun selectQRCodeFromPhotos() {
    PhotosHandlerImpl.pickImage(fragment) { sendQRCode(it) }
  }

  /**
   * Hands the page the text of the QR code, or alerts that there is none
   */
  private fun sendQRCode(bitmap: Bitmap) {
    // A software copy: the pixels of a hardware bitmap can't be read
    val image = bitmap.copy(Bitmap.Config.ARGB_8888, false)
    // One int per pixel, and a stride equal to the width packs the rows back to back.
    val pixels = IntArray(image.width * image.height)
    image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
    val binaryBitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))
    try {
      // decode throws a ReaderException subtype when no code is found or it cannot be read.
      val text = QRCodeReader().decode(binaryBitmap).text
      evaluateJS("callbackQRCode({qrCode: ${JSONObject.quote(text)}})")
    } catch (e: ReaderException) {
      PermissionUtil.alertDialogue(fragment.requireActivity(), "", "No QR code found", "Ok")
    }
  }
}
