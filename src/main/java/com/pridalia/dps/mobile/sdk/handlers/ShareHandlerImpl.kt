/*
 * Prints or shares what the page sends. Printing decodes the base64 image into a bitmap for
 * PrintHelper. Sharing writes the decoded bytes to a cache file exposed by FileProvider. Both
 * share calls join the text and url into EXTRA_TEXT and open a chooser on the UI thread.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.print.PrintHelper

import java.io.File

class ShareHandlerImpl(private val activity: Activity) : ShareHandler {

  override fun printPhoto(base64Image: String, text: String?, url: String?) {
    val bytes = Base64.decode(base64Image, Base64.DEFAULT)
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    activity.runOnUiThread {
      // Null or empty text names the print job "Photo".
      PrintHelper(activity).printBitmap(if (text.isNullOrEmpty()) "Photo" else text, bitmap)
    }
  }

  override fun sharePhoto(base64Image: String, text: String?, url: String?) {
    val uri = cacheUri(activity, "shared_image.jpg")
    activity.contentResolver.openOutputStream(uri)!!.use { it.write(Base64.decode(base64Image, Base64.DEFAULT)) }
    // The read grant added below lets the chosen app open the cache uri.
    val intent = Intent(Intent.ACTION_SEND).setType("image/*")
      .putExtra(Intent.EXTRA_STREAM, uri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    share(intent, text, url)
  }

  override fun shareText(text: String, url: String?) {
    share(Intent(Intent.ACTION_SEND).setType("text/plain"), text, url)
  }

  private fun share(intent: Intent, text: String?, url: String?) {
    // Null and empty parts are dropped before joining, so text and url give "text\nurl", and a
    // lone url gives just the url.
    intent.putExtra(Intent.EXTRA_TEXT, listOf(text, url).filterNot { it.isNullOrEmpty() }.joinToString("\n"))
    activity.runOnUiThread { activity.startActivity(Intent.createChooser(intent, null)) }
  }

  companion object {
    /**
     * The authority must match a FileProvider the app declares, or getUriForFile throws.
     */
    fun cacheUri(context: Context, name: String): Uri =
      FileProvider.getUriForFile(context, "com.pridalia.dps.mobile.sdk.fileprovider", File(context.cacheDir, name))
  }
}
