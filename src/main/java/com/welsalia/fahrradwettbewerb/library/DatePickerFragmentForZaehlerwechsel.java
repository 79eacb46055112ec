/*
 * Works like the record-km date picker, but it reads and writes the date button inside a container
 * view given through setContainerView. It does not touch the shared State. The dialog opens on the
 * date shown on that button, or on today if the text fails to parse. A future date still gets the
 * red warning toast, which replaces the last toast tracked by LastToastHolder.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.welsalia.fahrradwettbewerb.library.util.LastToastHolder;
import com.welsalia.fahrradwettbewerb.library.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerFragmentForZaehlerwechsel extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    private static final Logger logger = Logger.getLogger(DatePickerFragmentForZaehlerwechsel.class);

    /**
     * Holds the date button; setContainerView must be called before the dialog is created or a
     * date is set.
     */
    private View container;

    public void setContainerView(View container) {
        this.container = container;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Start with the date shown on the button, falling back to the current date
        Date currentDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT_STR, Locale.GERMAN);
        // Only ParseException is handled, so a null container or a missing button makes
        // onCreateDialog throw instead of falling back to today.
        try {
            currentDate = dateFormat.parse(((Button)container.findViewById(R.id.datePickerButton)).getText().toString());
        } catch (ParseException e) {
            logger.e("failed to parse date: " + ((Button)container.findViewById(R.id.datePickerButton)).getText().toString(), e);
            currentDate = new Date();
        }
        final Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        int year = c.get(Calendar.YEAR);
        // Zero-based month, matching the month argument of DatePickerDialog.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int submissionDateYear, int month, int submissionDateDay) {
        logger.i("user picked date: " + submissionDateYear + "-" + month + "-" + submissionDateDay );
        // The current time of day is kept, so picking today does not count as a future date in the
        // check below, while tomorrow does.
        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.set(Calendar.YEAR, submissionDateYear);
        selectedCalendar.set(Calendar.MONTH, month);
        selectedCalendar.set(Calendar.DAY_OF_MONTH, submissionDateDay);

        // The same German-locale format is used for parsing and formatting, so the text written
        // here parses back when the dialog is next opened.
        SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.DATE_FORMAT_STR, Locale.GERMAN);
        ((Button)container.findViewById(R.id.datePickerButton)).setText(dateFormat.format(selectedCalendar.getTime()));

        if (selectedCalendar.after(Calendar.getInstance())) {
            LastToastHolder.cancelLastToast();
            // The hosting activity from getActivity() is the toast context here, because this
            // fragment holds no activity reference of its own.
            Toast toast = Toast.makeText(getActivity(), Html.fromHtml("<font color='#ff0000'>" + getActivity().getResources().getString(R.string.futureDateNotAllowed) + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
        }
    }
}
