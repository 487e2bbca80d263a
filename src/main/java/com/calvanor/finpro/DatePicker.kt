/*
 * Opens a date dialog seeded from a TextView and writes the chosen date back into it. pickDate
 * registers this object as the dialog's listener, so onDateSet is what fills the view.
 */
package com.calvanor.finpro

import android.app.DatePickerDialog
import android.content.Context
import android.widget.TextView

import java.util.Calendar

internal class DatePicker(var date: TextView) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: android.widget.DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // The dialog's month is zero-based, so March arrives as 2 and is passed to formatDate as
        // 3.
        date.text = formatDate(year, month + 1, dayOfMonth)
    }

    fun pickDate(context: Context?) {
        if (context == null) return
        val calendar = Calendar.getInstance()
        var year = calendar[Calendar.YEAR]
        var month = calendar[Calendar.MONTH]
        var day = calendar[Calendar.DATE]
        // Text is read as day, month, year split on '/' or, if it contains '-', on '-'. Today's
        // date is kept unless there are exactly three parts; a non-numeric part makes toInt throw.
        if (date.text != "") {
            var dateArray = date.text.split('/')
            if (date.text.contains('-')) dateArray = date.text.split('-')
            if (dateArray.size == 3) {
                year = dateArray[2].toInt()
                month = dateArray[1].toInt() - 1
                day = dateArray[0].toInt()
            }
        }
        val dpd = DatePickerDialog(context, this, year, month, day)
        dpd.show()
    }
}
