/*
 * A DatePickerDialog whose onStop is overridden with an empty body, so the base dialog's own stop
 * handling never runs.
 */
package com.ll100.leaf.ui.common.widget

import android.app.DatePickerDialog
import android.content.Context

class NoStopDatePickerDialog(context: Context, callback: DatePickerDialog.OnDateSetListener?, year: Int, monthOfYear: Int, dayOfMonth: Int)
    : DatePickerDialog(context, callback, year, monthOfYear, dayOfMonth) {

    override fun onStop() {}
}
