/*
 * Supplies ReportListItem entries to a spinner-style view and shows each item's caption in the
 * spinner_item TextView of R.layout.spinner.
 */
package com.calvanor.finpro.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.calvanor.finpro.R
import com.calvanor.finpro.models.ReportListItem

/**
 * getView inflates its own layout; the drop-down list shows R.layout.spinner with each item's caption.
 */
class SpinnerAdapter(context: Context, var items: List<ReportListItem>)
    : ArrayAdapter<ReportListItem>(context, R.layout.spinner, items) {

    /**
     * Inflates a new R.layout.spinner view on every call without reusing convertView, then writes
     * items[position].caption into it.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val listItemView = LayoutInflater.from(context).inflate(R.layout.spinner, parent, false)
        val textView = listItemView.findViewById<TextView>(R.id.spinner_item)
        textView.text = items[position].caption
        return listItemView
    }

    /**
     * Reads straight from items, so an out-of-range position throws IndexOutOfBoundsException.
     */
    override fun getItem(position: Int): ReportListItem? {
        return items[position]
    }
}
