/*
 * Reads the device contacts provider on whatever thread runs this Runnable and sends the result to
 * the web page through evaluateJS. For each contact row it runs two child queries keyed by the
 * contact _ID, one for phone rows and one for email rows, and turns each into a JSON entry. A
 * second pass removes duplicates. Two callbacks are then posted to the main looper, each delayed
 * by one second: the first stores a timestamp and the list and defines cachedContacts in the page,
 * and the second calls callbackContacts with the shared jsonObject.
 */
package com.pridalia.dps.mobile.sdk.handlers

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.provider.BaseColumns
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.util.Log

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.utils.ThresholdLimitPreference
import com.pridalia.dps.mobile.sdk.utils.TimePickerUtil
import com.pridalia.dps.mobile.sdk.utils.Validator

import org.json.JSONArray
import org.json.JSONObject

class ContactsThreadHandler(
  var fragment: BridgeFragment,
  var evaluateJS: (script: String) -> Unit
) : Runnable {

  /**
   * This object is kept for the life of the handler and only its "cached" key is ever set, so
   * repeated runs rewrite the same flag.
   */
  private val jsonObject = JSONObject()

  override fun run() {
    getContactList()
  }

  @SuppressLint("Range")
  fun getContactList(): JSONObject {
    val context = fragment.requireContext()
    val contentResolver = context.contentResolver

    val contactsCursor =
      contentResolver.query(
        Contacts.CONTENT_URI,
        null,
        null,
        null,
        null
      )
    val jArray = JSONArray()

    // A null cursor or a count of zero skips the scan, so the page receives an empty array "[]".
    if ((contactsCursor?.count ?: 0) > 0) {
      while (contactsCursor != null && contactsCursor.moveToNext()) {
        val contactId =
          contactsCursor.getString(contactsCursor.getColumnIndex(BaseColumns._ID))
        val contactName =
          contactsCursor.getString(contactsCursor.getColumnIndex(Contacts.DISPLAY_NAME))

        val phoneCur = contentResolver.query(
          Phone.CONTENT_URI,
          null,
          Phone.CONTACT_ID + " = ?",
          arrayOf(contactId),
          null
        )

        var tempPhone = ""
        // tempPhone only remembers the previous number, so only back-to-back repeats are dropped
        // here; for example "555-0101" followed by "(555) 0101" both become "5550101" and the
        // second is skipped.
        while (phoneCur!!.moveToNext()) {
          // Every non-digit character is stripped, so "+1 555-0101" becomes "15550101".
          val phoneNumber =
            phoneCur.getString(phoneCur.getColumnIndex(Phone.NUMBER)).filter { it.isDigit() }

          // A contact whose name fails Validator.validateName adds no phone entries, and the same
          // check gates the email entries below.
          if (Validator.validateName(contactName) && tempPhone != phoneNumber) {
            tempPhone = phoneNumber

            val jObject = JSONObject()
            jObject.put("name", contactName)
            jObject.put("phone", phoneNumber)
            jObject.put("tokenType", "phone")

            jArray.put(jObject)
          }
        }

        phoneCur.close()

        val emailCursor = contentResolver.query(
          Email.CONTENT_URI,
          null,
          Email.CONTACT_ID + " = ?",
          arrayOf(contactId),
          null
        )

        var tempEmail = ""
        while (emailCursor!!.moveToNext()) {
          val email = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA))

          if (Validator.validateName(contactName) && email.lowercase() != tempEmail.lowercase()) {
            tempEmail = email

            val jObject = JSONObject()
            jObject.put("name", contactName)
            jObject.put("email", email.lowercase())
            jObject.put("tokenType", "email")
            jArray.put(jObject)
          }
        }
        emailCursor.close()
      }
    }
    contactsCursor?.close()

    // This catches repeats missed by the adjacent checks, such as the same number under two
    // contacts with one name, by comparing each entry's serialized JSON text and keeping the first
    // occurrence.
    val tempList = mutableListOf<String>()
    for (i in 0 until jArray.length()) {
      if (!tempList.contains(jArray.get(i).toString())) {
        tempList.add(jArray.get(i).toString())
      }
    }

    Log.d("Contacts Size", "-----------------" + tempList.size.toString())
    if (Log.isLoggable("Contacts", Log.DEBUG)) Log.d("Contacts", "-----------------" + tempList.toString())

    // The list's toString gives "[{...}, {...}]", which the page reads as a JavaScript array
    // literal.
    val script = "var cachedContacts = $tempList;"
    Handler(Looper.getMainLooper()).postDelayed({
      ThresholdLimitPreference.save(
        "caching_time",
        TimePickerUtil.getCurrentTime(),
        context
      )
      ThresholdLimitPreference.save(
        "cached_contacts",
        tempList.toString(),
        context
      )
      evaluateJS(script)
    }, 1000)

    // Only the flag is sent in the callback, and the page reads the entries from cachedContacts.
    jsonObject.put("cached", true)

    // This is posted after the caching callback with the same delay on the same looper, so
    // cachedContacts is defined before callbackContacts runs.
    Handler(Looper.getMainLooper()).postDelayed({
      evaluateJS("callbackContacts({contact: '$jsonObject'})")
    }, 1000)

    // This returns before either delayed callback has run.
    return jsonObject
  }
}
