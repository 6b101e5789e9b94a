package com.lannozo.android.daytracker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

/**
 * The month picker of TrackMonthView: a DatePickerDialog whose DatePicker can be found in its
 * window, so that the caller can hide the day field.
 */
public class CustomerDatePickerDialog extends DatePickerDialog {

	public CustomerDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}

	/** Returns the first DatePicker below group, or null when there is none. */
	public DatePicker findDatePicker(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof DatePicker)
				return (DatePicker) child;
			if (child instanceof ViewGroup) {
				DatePicker picker = findDatePicker((ViewGroup) child);
				if (picker != null)
					return picker;
			}
		}
		return null;
	}
}
