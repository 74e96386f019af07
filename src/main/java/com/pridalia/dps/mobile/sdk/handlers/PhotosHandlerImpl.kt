/*
 * Gets a bitmap from the gallery or the camera, each behind its own permission. It shrinks the
 * bitmap to the page's bounds and sends the string from fragment.encodeImage to callbackPhoto. The
 * companion flows take a callback, so QRCodeHandlerImpl reuses them.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.graphics.Bitmap
import androidx.activity.result.contract.ActivityResultContracts

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.utils.PermissionUtil

import kotlin.math.roundToInt

class PhotosHandlerImpl(
  private val fragment: BridgeFragment,
  private val evaluateJS: (script: String) -> Unit
) : PhotosHandler {

  override fun selectFromPhotos(maxWidth: Int, maxHeight: Int) {
    pickImage(fragment) { sendPhoto(it, maxWidth, maxHeight) }
  }

  override fun takePhoto(maxWidth: Int, maxHeight: Int) {
    takePicture(fragment) { sendPhoto(it, maxWidth, maxHeight) }
  }

  private fun sendPhoto(bitmap: Bitmap, maxWidth: Int, maxHeight: Int) {
    // The scale is the least of 1 and both ratios, so the shape is kept and the image never grows:
    // 400x200 into 100x100 gives min(1, 0.25, 0.5) = 0.25, which makes it 100x50.
    val scale = minOf(1f, maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
    val photo = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt(), true)
    evaluateJS("callbackPhoto({photo: \"${fragment.encodeImage(photo)}\"})")
  }

  companion object {

    fun pickImage(fragment: BridgeFragment, onImage: (Bitmap) -> Unit) {
      PermissionUtil.requestPermission(fragment, "gallery") {
        // A cancelled pick gives a null uri, and nothing happens.
        PermissionUtil.launchForResult(fragment, ActivityResultContracts.GetContent(), "image/*") { uri ->
          uri?.let { onImage(fragment.getBitmapFromUri(it)) }
        }
      }
    }

    fun takePicture(fragment: BridgeFragment, onImage: (Bitmap) -> Unit) {
      PermissionUtil.requestPermission(fragment, "camera") {
        // One fixed cache file is used, so each picture replaces the last; ShareHandlerImpl builds
        // its FileProvider uri.
        val uri = ShareHandlerImpl.cacheUri(fragment.requireContext(), "camera_picture.jpg")
        // TakePicture yields true only when the camera saved a picture.
        PermissionUtil.launchForResult(fragment, ActivityResultContracts.TakePicture(), uri) { taken ->
          if (taken) onImage(fragment.getBitmapFromUri(uri))
        }
      }
    }
  }
}
