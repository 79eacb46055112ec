/*
 * Turns a spinner selection into an RZA value from -2 to 4 and stores the "also save distance"
 * checkbox state in the shared State. It then calls Utilities.explicitlyPersistState and asks the
 * controller to save the entry asynchronously for dateOfEntry. If that date equals today's date,
 * it also sets the flag that an entry exists for today. Only onItemSelected does any work.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RzaExtendedInputListener implements AdapterView.OnItemSelectedListener {

    private static final Logger logger = Logger.getLogger(RzaExtendedInputListener.class);


    private Activity activity;
    private Controller controller;
    private AppCompatCheckBox saveDistanceCheckbox;
    /**
     * Compared with today's date in dd.MM.yyyy form, so the today flag is only set when this
     * string uses that same format.
     */
    private String dateOfEntry;
    /**
     * When true, the spinner has an extra empty entry at position 0, which shifts every later
     * position by one.
     */
    private boolean includeEmptyOption;


    public RzaExtendedInputListener(Activity activity, Controller controller, AppCompatCheckBox saveDistanceCheckbox, String dateOfEntry, boolean includeEmptyOption) {
        
        this.activity = activity;
        this.controller = controller;
        this.saveDistanceCheckbox = saveDistanceCheckbox;
        this.dateOfEntry = dateOfEntry;
        this.includeEmptyOption = includeEmptyOption;
    }


    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        processRzaExtendedEntry(pos);
    }



    private void processRzaExtendedEntry(int pos) {

        // Both switches have a default branch, so this starting value is always overwritten.
        int value = 4;

        // map the selected spinner position to the RZA value
        if (includeEmptyOption) {
            // Example: position 4 gives 1 here, but without the empty option position 4 gives 2;
            // positions past the last entry fall to 0.
            switch (pos) {
                case 0:
                    value = 0; // the empty option: nothing was chosen yet
                    break;
                case 1:
                    value = -2;
                    break;
                case 2:
                    value = -1;
                    break;
                case 3:
                    value = 0; // no value selected
                    break;
                case 4:
                    value = 1;
                    break;
                case 5:
                    value = 2;
                    break;
                case 6:
                    value = 3;
                    break;
                case 7:
                    value = 4;
                    break;
                default:
                    value = 0;
                    break;
            }
        } else {
            switch (pos) {
                case 0:
                    value = -2;
                    break;
                case 1:
                    value = -1;
                    break;
                case 2:
                    value = 0; // this is an unset value - you should not choose this, but you might not have chosen any yet, so use this one as a "nothing was chosen yet" marker
                    break;
                case 3:
                    value = 1;
                    break;
                case 4:
                    value = 2;
                    break;
                case 5:
                    value = 3;
                    break;
                case 6:
                    value = 4;
                    break;
                default:
                    value = 0;
                    break;
            }
        }

        logger.i("############################ option #" + pos + " was selected -> RZA value: " + value + " @ " + dateOfEntry);
        State state = StateHolder.getState();
        // The checkbox value is written into the shared state before persisting, and that same
        // value is passed to the controller below.
        state.rzaAlsoSaveDistance = saveDistanceCheckbox.isChecked();
        Utilities.explicitlyPersistState(activity);

        // The save runs asynchronously; this method does not wait for its result.
        controller.saveRzaEntryAsynchronously(dateOfEntry, value, state.rzaAlsoSaveDistance);


        // also update some state: for clear today button visibility
        String todayStr = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(new Date());
        // The flag is only ever set to true here, never cleared.
        if (dateOfEntry.equals(todayStr)) {
            StateHolder.getState().rzaSingleEntryWasMadeForToday = true;
        }
    }



    /**
     * Clearing the selection saves nothing.
     */
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
