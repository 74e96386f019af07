/*
 * Turns each entry of a contact's list of strings into a row. Entries marked as phone numbers show
 * a call icon and a message icon, and the others show a mail icon. A tap on the row's text hands
 * the raw entry to the ContactsClick listener.
 */
package com.pridalia.dps.mobile.sdk.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.pridalia.dps.mobile.sdk.R

/**
 * The same model list is given to ArrayAdapter and read directly in getView, so both see the same
 * entries at the same positions.
 */
class ContactDetailsListAdapter(val context: Activity, private val model: ArrayList<String>, private var click: ContactsClick) : ArrayAdapter<String>(
    context, R.layout.adapter_contact_details, model) {

    interface ContactsClick{
        fun getContact(value : String)
    }

    @SuppressLint("ViewHolder", "InflateParams")
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        // A new row is inflated on every call and the recycled view is ignored, so no icon or
        // listener from an earlier position can carry over into this row.
        val rowView = inflater.inflate(R.layout.adapter_contact_details, null, true)
        val value = model[position]
        // Entries prefixed with "@" are phone numbers, the rest are e-mail addresses
        if(value.startsWith("@")){
            // drop(1) removes only the leading marker, so "@5551234" is shown as "5551234".
            rowView.findViewById<TextView>(R.id.tv_mobile).text = value.drop(1)
            rowView.findViewById<ImageView>(R.id.img_call).setImageResource(R.drawable.call)
            rowView.findViewById<ImageView>(R.id.image_message).setImageResource(R.drawable.message)

        }else{
            rowView.findViewById<TextView>(R.id.tv_mobile).text = value
            rowView.findViewById<ImageView>(R.id.img_call).setImageResource(R.drawable.ic_baseline_mail_outline_24)

        }
        rowView.findViewById<TextView>(R.id.tv_mobile).setOnClickListener {
            // The listener gets the stored entry with its marker, so it can tell phones from
            // e-mails by the same prefix test.
            click.getContact(value)
        }
        return rowView
    }
}
