/*
 * Serves the page's contact requests, each placed behind requestPermission with the "contact"
 * name. getContacts starts a new thread running ContactsThreadHandler. getOneContact opens the
 * system picker and lists the picked contact's phones and e-mails in a dialog. The tapped entry
 * goes back to the page as JSON through evaluateJS.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.net.Uri
import android.provider.BaseColumns
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import androidx.activity.result.contract.ActivityResultContracts

import com.pridalia.dps.mobile.sdk.adapter.ContactDetailsListAdapter
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.utils.PermissionUtil

import org.json.JSONObject

class ContactsHandlerImpl(
  private val fragment: BridgeFragment,
  private val evaluateJS: (script: String) -> Unit
) : ContactsHandler {

  override fun getContacts() {
    PermissionUtil.requestPermission(fragment, "contact") {
      Thread(ContactsThreadHandler(fragment, evaluateJS)).start()
    }
  }

  override fun getOneContact() {
    PermissionUtil.requestPermission(fragment, "contact") {
      // PickContact gives a null uri when no contact is chosen, and then nothing is shown or sent.
      PermissionUtil.launchForResult(fragment, ActivityResultContracts.PickContact(), null) { uri ->
        uri?.let { showContactDetails(it) }
      }
    }
  }

  /**
   * Lists the contact's phones ("@"-prefixed) and e-mails; the one tapped goes to the page
   */
  @SuppressLint("Range")
  private fun showContactDetails(uri: Uri) {
    val activity = fragment.requireActivity()
    var contactId = ""
    var contactName = ""
    activity.contentResolver.query(uri, null, null, null, null)?.use {
      if (it.moveToFirst()) {
        contactId = it.getString(it.getColumnIndex(BaseColumns._ID))
        contactName = it.getString(it.getColumnIndex(Contacts.DISPLAY_NAME)) ?: ""
      }
    }

    val details = ArrayList<String>()
    // Phone.CONTACT_ID names the contact_id column that e-mail rows carry too, so one selection
    // serves both queries; phones are read first, so they lead the list.
    for ((dataUri, column) in listOf(Phone.CONTENT_URI to Phone.NUMBER, Email.CONTENT_URI to Email.DATA)) {
      activity.contentResolver.query(dataUri, null, Phone.CONTACT_ID + " = ?", arrayOf(contactId), null)?.use {
        while (it.moveToNext()) {
          val value = it.getString(it.getColumnIndex(column))
          // Only digits stay, so "+1 555-0101" is listed as "@15550101".
          details.add(if (dataUri == Phone.CONTENT_URI) "@" + value.filter { c -> c.isDigit() } else value)
        }
      }
    }

    // lateinit lets the click callback, built before the dialog exists, dismiss the dialog
    // assigned below.
    lateinit var dialog: AlertDialog
    val adapter = ContactDetailsListAdapter(activity, details, object : ContactDetailsListAdapter.ContactsClick {
      override fun getContact(value: String) {
        dialog.dismiss()
        val jObject = JSONObject().put("name", contactName)
        if (value.startsWith("@")) jObject.put("phone", value.drop(1)).put("tokenType", "phone")
        else jObject.put("email", value.lowercase()).put("tokenType", "email")
        // quote makes the JSON one escaped string literal, so the callback receives a string
        // holding JSON, not an object.
        evaluateJS("callbackOneContact({contact: ${JSONObject.quote(jObject.toString())}})")
      }
    })
    dialog = AlertDialog.Builder(activity).setTitle(contactName).setAdapter(adapter, null).show()
  }
}
