/*
 * Date picker for the start or end date of a custom goal. It reads and writes the text of one of
 * two date buttons inside a container view. init chooses the container and the button and must run
 * before the dialog is created, because both callbacks read those fields. The dialog opens on the
 * date the button currently shows, or on today if that is blank or unparseable. The picked date is
 * written back in the same pattern.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.welsalia.fahrradwettbewerb.library.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerFragmentForCustomGoal extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private static final Logger logger = Logger.getLogger(DatePickerFragmentForCustomGoal.class);

	private View container;

	private boolean isForStartDate;

	public void init(View container, boolean isForStartDate) {
		this.container = container;
		this.isForStartDate = isForStartDate;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// A fixed German locale keeps parsing and formatting of the digit pattern independent of
		// the device locale.
		SimpleDateFormat formatter = new SimpleDateFormat(Constants.DATE_FORMAT_STR, Locale.GERMAN);
		Date date = new Date();  // default: current day

		String startDate = ((Button) container.findViewById(R.id.datePickerButtonCustomGoalFrom)).getText().toString();
		String endDate = ((Button) container.findViewById(R.id.datePickerButtonCustomGoalTo)).getText().toString();
		try {
			if (isForStartDate) {
				// Blank button text means no date has been chosen yet, so the picker opens on
				// today.
				if ((startDate != null) && (startDate.trim().length() > 0)) {
					date = formatter.parse(startDate);
				} // otherwise: leave default (see above)
			} else {
				if ((endDate != null) && (endDate.trim().length() > 0)) {
					date = formatter.parse(endDate);
				} // otherwise: leave default (see above)
			}
		} catch (ParseException pe) {
			// Unparseable text is logged, and the dialog still opens, on today, instead of
			// failing.
			if (isForStartDate) {
				logger.e("failed to parse date: " + startDate, pe);
			} else {
				logger.e("failed to parse date: " + endDate, pe);
			}
			// fall back to "today"
			date = new Date();
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed through
		// unchanged; March, for example, is 2.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The month is logged as received, zero-based, so a pick in March logs month 2.
		logger.i("user picked date: " + year + "-" + month + "-" + day);
		// overwrite date button with selected date
		Calendar calendar = Calendar.getInstance();
		// The calendar starts at the current moment and only year, month and day are replaced; the
		// time of day is lost because the pattern has no time fields.
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		SimpleDateFormat formatter = new SimpleDateFormat(Constants.DATE_FORMAT_STR, Locale.GERMAN);
		if (isForStartDate) {
			((Button) (container.findViewById(R.id.datePickerButtonCustomGoalFrom))).setText(formatter.format(calendar.getTime()));
		} else {
			((Button) (container.findViewById(R.id.datePickerButtonCustomGoalTo))).setText(formatter.format(calendar.getTime()));
		}
	}

}
