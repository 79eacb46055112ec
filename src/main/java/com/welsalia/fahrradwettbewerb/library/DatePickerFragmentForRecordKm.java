/*
 * Shows a date picker for the record screen, starting at the date printed on the activity's date
 * button and writing the picked date back to that button and to the shared State.
 * setRecordActivity must be called before the dialog is created, since both onCreateDialog and
 * onDateSet look up the button through recordActivity. A picked date later than now still updates
 * the button and State, but also shows a long red toast that replaces the toast tracked by
 * LastToastHolder.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.welsalia.fahrradwettbewerb.library.util.LastToastHolder;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerFragmentForRecordKm extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    private static final Logger logger = Logger.getLogger(DatePickerFragmentForRecordKm.class);

    /**
     * Supplies the date button and the toast context; stays null until setRecordActivity is
     * called.
     */
    private RecordActivity recordActivity;

    public void setRecordActivity(RecordActivity recordActivity) {
        this.recordActivity = recordActivity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Start with the date shown on the button, falling back to the current date
        Date currentDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT_STR, Locale.GERMAN);
        // Throwable is caught rather than only ParseException, so a null activity, a missing
        // button or unparseable text all fall back to today's date.
        try {
            currentDate = dateFormat.parse(((Button)recordActivity.findViewById(R.id.datePickerButton)).getText().toString());
        } catch (Throwable t) {
            // Each link is checked before it is used in the log text, so the logging itself cannot
            // throw a second exception.
            if (recordActivity!=null && (Button)recordActivity.findViewById(R.id.datePickerButton)!=null && ((Button)recordActivity.findViewById(R.id.datePickerButton)).getText()!=null) {
                logger.e("failed to parse date: " + ((Button) recordActivity.findViewById(R.id.datePickerButton)).getText().toString(), t);
            } else {
                logger.e("failed to parse date", t);
            }
            currentDate = new Date();
        }
        final Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed on unchanged.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int submissionDateYear, int month, int submissionDateDay) {
        logger.i("user picked date: " + submissionDateYear + "-" + month + "-" + submissionDateDay );
        // getInstance starts at the current time of day and only year, month and day are
        // overwritten. Picking today therefore gives a moment slightly before the later
        // getInstance at the future check, so today is accepted and tomorrow is flagged.
        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.set(Calendar.YEAR, submissionDateYear);
        selectedCalendar.set(Calendar.MONTH, month);
        selectedCalendar.set(Calendar.DAY_OF_MONTH, submissionDateDay);

        State state = StateHolder.getState();
        state.submissionDateYear = submissionDateYear;
        // State keeps a one-based month, so January arrives from the picker as 0 and is stored as
        // 1. The log line above shows the raw zero-based value.
        state.submissionDateMonth = month+1;
        state.submissionDateDay = submissionDateDay;

        SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT_STR, Locale.GERMAN);
        ((Button)recordActivity.findViewById(R.id.datePickerButton)).setText(dateFormat.format(selectedCalendar.getTime()));

        // The future warning is shown only after the button and State have already been updated,
        // so a future date is kept.
        if (selectedCalendar.after(Calendar.getInstance())) {
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(recordActivity, Html.fromHtml("<font color='#ff0000'>" + recordActivity.getResources().getString(R.string.futureDateNotAllowed) + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
        }
    }
}
