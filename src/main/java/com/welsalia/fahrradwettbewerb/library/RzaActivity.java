/*
 * Lists the shared State's rzaEntries, one row per date, and lets the user set each row's amount.
 * onPause drops the entries, so onResume's refreshList starts an asynchronous fetch behind a
 * progress indicator, or rebuilds the rows when entries are present. The application's
 * extendedRzaModeEnabled flag chooses between a spinner per row, handled by
 * RzaExtendedInputListener, and a yes/no pair of image buttons. Taps on those buttons update the
 * entry and send it through the Controller. The save-distance checkbox is set from State on resume
 * and copied back into State at each yes/no tap.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.welsalia.fahrradwettbewerb.library.backend.RzaEntry;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RzaActivity extends BaseActivity  {

	private static final Logger logger = Logger.getLogger(RzaActivity.class);
	
	private LayoutInflater inflater;
	private Controller controller;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.i("creating activity");

		((MyApplication)getApplication()).setRzaActivity(this);
		
		this.controller = new Controller(getApplication());
		
		// called to render view (all entries in xml layout are inflated and thereby initialized)
		inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.rza, null);
		this.setBackground(view);
		setContentView (view);	
					
		State state = StateHolder.getState();

		((TextView)findViewById(R.id.rzaHeadline)).setText(state.rzaLabel);
		
        // At creation this only hides the no-entries text; the rows are built from onResume.
        initialize(state);
        createDrawerMenu(StateHolder.getState());
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		logger.i("pausing activity");
		// Dropping the entries makes the next refreshList fetch them again.
		StateHolder.getState().rzaEntries = null;
	}
	
	
	@Override
	public void onResume()  {
		super.onResume();
		logger.i("resuming activity");
		
		// The Boolean fields are null-checked, so a null value counts as false and the checkbox is
		// then hidden and unchecked.
		State state = StateHolder.getState();
		
		// update "also save distance" checkbox
		(findViewById(R.id.rzaSaveDistanceCheckbox)).setVisibility(
				state.rzaAlsoSaveDistanceSelectionEnabled!=null && state.rzaAlsoSaveDistanceSelectionEnabled==true
				? View.VISIBLE
				: View.GONE);
		((AppCompatCheckBox)findViewById(R.id.rzaSaveDistanceCheckbox)).setChecked(state.rzaAlsoSaveDistance!=null && state.rzaAlsoSaveDistance==true);		
		
		refreshList();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.i("destroying activity");
	}
	
	
	/**
	 * Null entries mean a fetch is needed, so the list container is hidden while keeping its space
	 * and the fetch is started. Otherwise the rows are rebuilt from the entries already in State.
	 */
	public void refreshList() {

		State state = StateHolder.getState();
		
		if (state.rzaEntries==null) {
			logger.i("fetching RZA entries");
			findViewById(R.id.rzaProgressIndicator).setVisibility(View.VISIBLE);
			findViewById(R.id.rzaEntriesListContainer).setVisibility(View.INVISIBLE);
			this.controller.getRzaEntriesAsynchronously();
		}
		else {
	        initialize(state);
			buildList();
		}
		
	}
	
	
	public void initialize(State state) {
		logger.i("initializing ...");
        findViewById(R.id.noRzaEntriesAvailableInfoText).setVisibility(View.INVISIBLE);
	}
	
	
	/**
	 * Clears the container and adds one inflated row per entry, so repeated calls do not duplicate
	 * rows. The loop reads state.rzaEntries directly, so it must be non-null when this is called.
	 */
	public void buildList() {
		State state = StateHolder.getState();

        logger.i("showing RZA entries list");
		
		LinearLayout entriesContainer = ((LinearLayout)findViewById(R.id.rzaEntriesListContainer));
		entriesContainer.removeAllViews();
		
		// Zero-duration alpha animations with fillAfter act as fixed opacity levels. 0.2 is for
		// unselected yes/no buttons, 0.4 for future dates, and 1.0 for selected buttons and for
		// past or current dates.
		AlphaAnimation loAlpha = new AlphaAnimation(0.2F, 0.2F);
		loAlpha.setDuration(0);
		loAlpha.setFillAfter(true);
		AlphaAnimation midAlpha = new AlphaAnimation(0.4F, 0.4F);
		midAlpha.setDuration(0);
		midAlpha.setFillAfter(true);
		AlphaAnimation hiAlpha = new AlphaAnimation(1.0F, 1.0F);
		hiAlpha.setDuration(0);
		hiAlpha.setFillAfter(true);
		
		// Read once so the sub-headline, the table header and every row use the same mode.
		boolean extendedRzaModeEnabled = ((MyApplication)getApplication()).extendedRzaModeEnabled();

		if (extendedRzaModeEnabled) {
			((TextView)findViewById(R.id.rzaSubHeadline)).setText(state.rzaJourneyPercentageLabel);
			((TextView)findViewById(R.id.rzaSubHeadline)).setVisibility(View.VISIBLE);
		}
		else {
			((TextView)findViewById(R.id.rzaSubHeadline)).setVisibility(View.GONE);
		}

		if (extendedRzaModeEnabled) {
			(findViewById(R.id.rzaTableHeaderYesNo)).setVisibility(View.GONE);
		}
		else {
			(findViewById(R.id.rzaTableHeaderYesNo)).setVisibility(View.VISIBLE);
		}
		
		// fill rza entry list and show
		for (final RzaEntry rzaEntry : state.rzaEntries) {
			
			// init view for entry
			final View rzaEntryView;
			if (extendedRzaModeEnabled) {
				rzaEntryView = inflater.inflate(R.layout.rza_entry_extended, null);
			}
			else {
				rzaEntryView = inflater.inflate(R.layout.rza_entry, null);
			}
			
			// The stored date is parsed as dd.MM.yyyy and shown with the device locale's weekday
			// name and short month.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
			Date today = new Date();
			Date entryDate;
			try {
				entryDate = sdf.parse(rzaEntry.getDatum());
				
				// get date
				SimpleDateFormat dayNameFmt = new SimpleDateFormat("EEEE", Locale.getDefault());
				SimpleDateFormat dateStrFmt = new SimpleDateFormat("d. MMM", Locale.getDefault());

				// get references to view elements
				final TextView rzaEntryDayNameTextView = (TextView)rzaEntryView.findViewById(R.id.rzaEntryDayName);
				final TextView rzaEntryDateTextView = ((TextView)rzaEntryView.findViewById(R.id.rzaEntryDate));

				rzaEntryDayNameTextView.setText(dayNameFmt.format(entryDate));
				rzaEntryDateTextView.setText(dateStrFmt.format(entryDate));

				// The parsed date is at midnight while today holds the current time, so an entry
				// for the current day counts as before today and gets full opacity; equals alone
				// would almost never match.
				if (entryDate.before(today) || entryDate.equals(today)) {
					rzaEntryDayNameTextView.startAnimation(hiAlpha);
					rzaEntryDateTextView.startAnimation(hiAlpha);
				}
				else {
					rzaEntryDayNameTextView.startAnimation(midAlpha);
					rzaEntryDateTextView.startAnimation(midAlpha);
				}

			} catch (ParseException pex) {
				// A date that fails to parse leaves the texts as the layout sets them, and the row
				// is still added.
				logger.e("failed to parse date", pex);
			}
			
			if (extendedRzaModeEnabled) {
				// get reference to spinner
				Spinner spinnerView = ((Spinner)rzaEntryView.findViewById(R.id.rzaEntryExtendedSpinner));
				// tint spinner background
				spinnerView.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
				// fill spinner through adapter
				String [] spinnerValues = getResources().getStringArray(R.array.rza_extended_options);
				GenericSpinnerAdapter adapter = new GenericSpinnerAdapter(this, R.layout.rza_extended_spinner_item, R.layout.rza_extended_spinner_item_dropdown, spinnerValues, getResources().getColor(R.color.white), getResources().getColor(R.color.rzaDarkest), getResources().getColor(R.color.rzaLighter));
				// highlight currently selected value
				int selectedSpinnerPosition = 0;
				// The spinner index is the amount plus 2, and a null amount is treated as 0. For
				// example, amount 1 selects index 3 and null selects index 2.
				if (rzaEntry.getRza_amount()!=null) {
					selectedSpinnerPosition = rzaEntry.getRza_amount()+2;
				}
				else {
					selectedSpinnerPosition = 0+2;
				}
				adapter.setDropDownViewResource(R.layout.rza_extended_spinner_item_dropdown);
				spinnerView.setAdapter(adapter);
				spinnerView.setOnItemSelectedListener(null); // clear listener to avoid being triggered by code
				spinnerView.setSelection(selectedSpinnerPosition, false);
				spinnerView.setOnItemSelectedListener(new RzaExtendedInputListener(this, this.controller, ((AppCompatCheckBox)findViewById(R.id.rzaSaveDistanceCheckbox)), rzaEntry.getDatum(), /* includeEmptyOption */ false));
			}
			else {
				// get references to view elements
				final ImageView yesBtn = ((ImageView)rzaEntryView.findViewById(R.id.rzaEntryImgYes));
				final ImageView noBtn = ((ImageView)rzaEntryView.findViewById(R.id.rzaEntryImgNo));
				
				// Both buttons start dimmed; only amount 0 brightens no and 1 brightens yes, so
				// null or any other amount leaves both dimmed.
				yesBtn.startAnimation(loAlpha);
				noBtn.startAnimation(loAlpha);
	
				// highlight currently selected value
				if (rzaEntry.getRza_amount()!=null) {
					switch (rzaEntry.getRza_amount()) {
						case 0:
							noBtn.startAnimation(hiAlpha);
							break;
						case 1:
							yesBtn.startAnimation(hiAlpha);
							break;
					}
				}
						
				yesBtn.setClickable(true);
				yesBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){
						// Updates the entry object before sending, so a rebuild from the same
						// array shows the choice.
						logger.i("yes was clicked - pos: " + rzaEntry.getDatum());
						// update entry model
						rzaEntry.setRza_amount(1);
						noBtn.startAnimation(loAlpha);
						yesBtn.startAnimation(hiAlpha);
						// trigger processing to backend
						processRzaSingleEntryViaList(rzaEntry.getRza_amount(), rzaEntry.getDatum());
					}
				});
	
				noBtn.setClickable(true);
				noBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){
						logger.i("no was clicked - pos: " + rzaEntry.getDatum());
						// update entry model
						rzaEntry.setRza_amount(0);
						yesBtn.startAnimation(loAlpha);
						noBtn.startAnimation(hiAlpha);
						// trigger processing to backend
						processRzaSingleEntryViaList(rzaEntry.getRza_amount(), rzaEntry.getDatum());
					}
				});
			}

			entriesContainer.addView(rzaEntryView);
		}

		if (state.rzaEntries==null || state.rzaEntries.length==0) {
			findViewById(R.id.noRzaEntriesAvailableInfoText).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.noRzaEntriesAvailableInfoText).setVisibility(View.GONE);
		}
	}
	

	/**
	 * Copies the checkbox into State before saving, so the save and the next resume use the same
	 * value. It then flags State when the date is today.
	 */
	private void processRzaSingleEntryViaList(int amount, String entryDate) {
		
		State state = StateHolder.getState();
		
		state.rzaAlsoSaveDistance = ((AppCompatCheckBox)findViewById(R.id.rzaSaveDistanceCheckbox)).isChecked();
		
		// trigger processing to backend
		controller.saveRzaEntryAsynchronously(entryDate, amount, state.rzaAlsoSaveDistance);

		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
		// The string comparison works because entry dates use the same dd.MM.yyyy pattern that
		// buildList parses.
		if (entryDate.equals(sdf.format(new Date()))) {
			// today
			StateHolder.getState().rzaSingleEntryWasMadeForToday = true;
		}

	}

	
}
