/*
 * Shows the user's cycling goals and lets them choose, remove, create, edit and delete them. Each
 * resume hides the info block, shows a spinner and asks the Controller to fetch goals
 * asynchronously. rebuildGoalsPage takes the resulting GoalsResponse and rebuilds three sections
 * (active, available, custom). Each section stores its array in the shared StateHolder state,
 * clears its container and inflates one row per goal; the row buttons start flows that end in
 * asynchronous Controller calls. The create/edit dialog layout is kept in a field so the date
 * picker methods can write into the dialog that is currently open.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.welsalia.fahrradwettbewerb.library.backend.Goal;
import com.welsalia.fahrradwettbewerb.library.backend.GoalsResponse;
import com.welsalia.fahrradwettbewerb.library.util.AlertDialogDecisionHandler;
import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.LastToastHolder;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.ProgressBarWithInfoFlags;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GoalsActivity extends BaseFragmentActivity
{
	/** Logger for this class */
	private static final Logger logger = Logger.getLogger(GoalsActivity.class);
	
	/**
	 * Spinner shown by queryApi while goals are being fetched and hidden again at the end of
	 * rebuildGoalsPage.
	 */
	private ProgressBar progressIcon;
	/**
	 * Performs every backend call of this screen (fetch, choose, remove, save, delete)
	 * asynchronously; created once in onCreate.
	 */
	private Controller controller;
	/**
	 * Shared by all row inflations and by the create/edit dialog.
	 */
	private LayoutInflater inflater;
	/**
	 * Loads goal icons from their URL or local storage into the row image views; must be
	 * initialised before any section is rebuilt.
	 */
	private ImageCache imageCache;
	/**
	 * Layout of the most recently opened create/edit dialog, replaced on every opening; null until
	 * the first dialog is opened, and read by the date picker methods so the chosen date lands in
	 * that dialog.
	 */
	private View createEditCustomGoalDialogLayout;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        logger.i("creating activity");
        
        ((MyApplication)getApplication()).setGoalsActivity(this);
        
        controller = new Controller(this.getApplication());
        
        inflater = this.getLayoutInflater();
        // Inflated without a parent so the background can be applied before the view becomes the
        // content.
        View scrollView = inflater.inflate(R.layout.goals, null);
		setBackground(scrollView);
        setContentView(scrollView);
        
        imageCache = new ImageCache(this);
        // Initialised here, before onResume triggers the first fetch that fills image views
        // through the cache.
        imageCache.init();
        
        progressIcon = (ProgressBar)findViewById(R.id.goalsUpdateProgressIcon);
        
        State currentState  = StateHolder.getState();
        
        ImageView logoImage = (ImageView)findViewById(R.id.logoImage);
        // The logo view may be absent from the layout, so it is only set when found.
        if (logoImage != null)
        {
            logoImage.setBackgroundResource(((MyApplication)getApplication()).getLogoResourceId());
        }
        
        // The header info icon is hidden when the current region allows choosing several goals and
        // shown when it does not.
        if (((MyApplication)getApplication()).goalMultiSelectionAllowed(currentState.region))
        {
        	findViewById(R.id.goalsScreenHeaderInfoIcon).setVisibility(View.GONE);
        }
        else
        {
        	findViewById(R.id.goalsScreenHeaderInfoIcon).setVisibility(View.VISIBLE);
        }
        
    	createDrawerMenu(currentState);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		logger.i("resuming activity");

        // Fetching on every resume, not only in onCreate, reloads the goals whenever the user
        // returns to this screen.
        queryApi();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		logger.i("destroying activity");
	}
    
	private void queryApi()
	{
		// The info block is hidden while loading; rebuildActiveGoalsSection shows it again only if
		// there turn out to be no active goals.
		findViewById(R.id.goalsInfoBlock).setVisibility(View.GONE);
		progressIcon.setVisibility(View.VISIBLE);

		controller.getGoalsAsynchronously();
	}
	
	public void rebuildGoalsPage(GoalsResponse goalsResponse)
	{
		// The more-info button appears only when the application has a non-null, non-empty URL for
		// it.
		if (( (MyApplication)getApplication()).getGoalsMoreInfoPageUrl() != null && ((MyApplication)getApplication()).getGoalsMoreInfoPageUrl().length() > 0)
		{
			findViewById(R.id.goalsMoreInfoButton).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.goalsMoreInfoButton).setVisibility(View.GONE);
		}
		
		// The active section also decides the visibility of the general info block, and the three
		// sections rebuild independently from the response data.
		rebuildActiveGoalsSection(goalsResponse.getData().getAusgewaehlt());
		rebuildAvailableGoalsSection(goalsResponse.getData().getStandardziel());
		rebuildPersonalGoalsSection(goalsResponse.getData().getEigene());

		// The spinner is hidden only after all three sections are rebuilt, and the page scrolls
		// back to the top.
		progressIcon.setVisibility(View.GONE);
		((ScrollView)this.findViewById(R.id.goalsScrollView)).smoothScrollTo(0, 0);
	}
	
	public void rebuildActiveGoalsSection(Goal[] activeGoals)
	{
		logger.i("rebuilding active goals section");

		// Kept for the listeners below, because inside an anonymous listener `this` refers to the
		// listener, not the activity.
		final Activity thisActivity = this;
		State currentState = StateHolder.getState();
		// Replaces the previously stored active goals in the shared state, so later readers of
		// StateHolder see this response.
		currentState.activeGoals = activeGoals;
	
		ViewGroup container = (ViewGroup)findViewById(R.id.activeGoalsListContainer);
		// Rows are cleared first so repeated rebuilds, one per resume, do not add duplicate rows.
		container.removeAllViews();
		
		if (currentState.activeGoals != null)
		{
			for (final Goal goal : currentState.activeGoals)
			{
				View goalView = inflater.inflate(R.layout.goal_active, null);
				
				TextView activeGoalLabel = (TextView)goalView.findViewById(R.id.activeGoalLabel);
				activeGoalLabel.setText(goal.getBezeichnung());

				TextView activeGoalDetails = (TextView)goalView.findViewById(R.id.activeGoalDetails);
				// A goal at 100 percent or more counts as reached: its details become a fixed
				// text, and the remove button, progress bar and info icon are all hidden below.
				if (goal.getProzent_erreicht() >= 100f)
				{
					activeGoalDetails.setText(getResources().getString(R.string.goalReached));
				}
				else
				{
					// Current km is derived from target and percent; for a 200 km goal at 37.5
					// percent, 200*37.5/100 = 75 is shown without fraction digits, followed by the
					// percent in standard format and a literal percent sign from %%.
					String goalDetailsText = String.format(
								"%s: %s\n%s: %skm (%s%%)",
							getResources().getString(R.string.targetDate),
							goal.getErfuellung_bis(),
							getResources().getString(R.string.currentStanding),
							Utilities.getNoFractionDigitsNumberStr(goal.getKm_Leistung()*goal.getProzent_erreicht()/100.0f),
							Utilities.getStandardNumberStr(goal.getProzent_erreicht())
					);
					activeGoalDetails.setText(goalDetailsText);
				}
				
				Button removeActiveGoalButton = (Button)goalView.findViewById(R.id.removeActiveGoalButton);
				if (goal.getProzent_erreicht() >= 100f)
				{
					removeActiveGoalButton.setVisibility(View.GONE);
				}
				else
				{
					// Only unreached goals get a remove action; it asks for confirmation before
					// the backend call.
					removeActiveGoalButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							startRemoveGoalFlow(goal);
						}
					});
				}
				
				ImageView activeGoalImage = (ImageView)goalView.findViewById(R.id.activeGoalImage);
				
				// An icon is loaded only for a non-blank icon string; a string that is not a valid
				// URL is logged and the image view keeps its layout default.
				if (goal.getIcon() != null && goal.getIcon().trim().length() > 0)
				{
					try {
						imageCache.getImageFromUrlOrStorageAndUpdateImageView(new URL(goal.getIcon()), "png", activeGoalImage,
								(int)getResources().getDimension(R.dimen.goalImageWidth),
								(int)getResources().getDimension(R.dimen.goalImageHeight)
							);
					} catch (MalformedURLException e) {
						logger.e("malformed URL? " + goal.getIcon(),e );
					}
				}
				else
				{
					// Without an icon both bitmap and background are cleared, so the row shows no
					// image.
					activeGoalImage.setImageBitmap(null);
					activeGoalImage.setBackgroundResource(0);
				}
				
				ProgressBarWithInfoFlags goalProgressBar =
						(ProgressBarWithInfoFlags)goalView.findViewById(R.id.goalProgressBar);
				
				if (goal.getProzent_erreicht() >= 100f)
				{
					goalProgressBar.setVisibility(View.GONE);
				}
				else
				{
					// The bar gets the current region's marker colours, then the target km, the
					// reached percent and the target percent.
					goalProgressBar.initialize(
							((MyApplication)getApplication()).getProgressBarUpperMarkerBgColorResId(currentState.region),
							((MyApplication)getApplication()).getProgressBarUpperMarkerTextColorResId(currentState.region),
							((MyApplication)getApplication()).getProgressBarLowerMarkerBgColorResId(currentState.region),
							((MyApplication)getApplication()).getProgressBarLowerMarkerTextColorResId(currentState.region),
							((MyApplication)getApplication()).getProgressBarUpperMarkerAheadBgColorResId(currentState.region),
							((MyApplication)getApplication()).getProgressBarUpperMarkerBehindBgColorResId(currentState.region)
					);
	
					goalProgressBar.setDistanceValues(
							goal.getKm_Leistung(),
							goal.getProzent_erreicht(),
							goal.getProzent_Soll()
						);
				}
				
				ImageView activeGoalInfoIcon = (ImageView)goalView.findViewById(R.id.activeGoalInfoIcon);
				if (goal.getProzent_erreicht() >= 100f)
				{
					activeGoalInfoIcon.setVisibility(View.GONE);
				}
				else
				{
					activeGoalInfoIcon.setClickable(true);
					// Tapping the info icon shows the goal's description in a generic info dialog.
					activeGoalInfoIcon.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Utilities.showGenericInfoDialog(thisActivity, thisActivity.getResources().getString(R.string.info), goal.getBeschreibung());
						}						
					});
				}
				
				container.addView(goalView);
			}
		}
		
		// With no active goals (null or empty array) the general info block replaces the active
		// headline and list.
		if (currentState.activeGoals == null || currentState.activeGoals.length == 0)
		{
			findViewById(R.id.goalsInfoBlock).setVisibility(View.VISIBLE);
			findViewById(R.id.activeGoalsHeadline).setVisibility(View.GONE);
			container.setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.goalsInfoBlock).setVisibility(View.GONE);
			findViewById(R.id.activeGoalsHeadline).setVisibility(View.VISIBLE);
			container.setVisibility(View.VISIBLE);
		}
	}

	public void rebuildAvailableGoalsSection(Goal[] availableGoals)
	{
		logger.i("rebuilding available goals section");

		State currentState = StateHolder.getState();
		// Replaces the previously stored available goals in the shared state.
		currentState.availableGoals = availableGoals;
	
		ViewGroup container = (ViewGroup)findViewById(R.id.availableGoalsListContainer);
		container.removeAllViews();
		
		if (currentState.availableGoals != null)
		{
			for (final Goal goal : currentState.availableGoals)
			{
				View goalView = inflater.inflate(R.layout.goal_available, null);
				
				TextView availableGoalLabel = (TextView)goalView.findViewById(R.id.availableGoalLabel);
				availableGoalLabel.setText(goal.getBezeichnung());

				TextView availableGoalDetails = (TextView)goalView.findViewById(R.id.availableGoalDetails);
				// Details read as the target km without fractions, the localised until text and
				// the end date, e.g. 120 km gives "120km" followed by until and the date.
				String goalDetailsText = Utilities.getNoFractionDigitsNumberStr(goal.getKm_Leistung());
				goalDetailsText += "km " + getResources().getString(R.string.until2) + " " + goal.getErfuellung_bis();
				availableGoalDetails.setText(goalDetailsText);
				
				Button chooseAvailableGoalButton = (Button)goalView.findViewById(R.id.chooseAvailableGoalButton);
				// Only goals flagged as selectable get a choose action; for the others the button
				// is removed from the layout.
				if (goal.isWaehlbar())
				{
					chooseAvailableGoalButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							startChooseGoalFlow(goal);
						}
					});
				}
				else
				{
					chooseAvailableGoalButton.setVisibility(View.GONE);
				}
				
				ImageView availableGoalImage = (ImageView)goalView.findViewById(R.id.availableGoalImage);
				if (goal.getIcon() != null && goal.getIcon().trim().length() > 0)
				{
					try {
						imageCache.getImageFromUrlOrStorageAndUpdateImageView(new URL(goal.getIcon()), "png", availableGoalImage,
								(int)getResources().getDimension(R.dimen.goalImageWidth),
								(int)getResources().getDimension(R.dimen.goalImageHeight)
							);
					} catch (MalformedURLException e) {
						logger.e("malformed URL? " + goal.getIcon(),e );
					}
				}
				else
				{
					availableGoalImage.setImageBitmap(null);
					availableGoalImage.setBackgroundResource(0);
				}
				
				container.addView(goalView);
			}
		}
		
		// The headline and list are hidden together when there are no available goals.
		if (currentState.availableGoals == null || currentState.availableGoals.length == 0)
		{
			findViewById(R.id.availableGoalsHeadline).setVisibility(View.GONE);
			container.setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.availableGoalsHeadline).setVisibility(View.VISIBLE);
			container.setVisibility(View.VISIBLE);
		}
	}
	
	public void rebuildPersonalGoalsSection(Goal[] customGoals)
	{
		logger.i("rebuilding custom goals section");

		State currentState = StateHolder.getState();
		// Replaces the previously stored custom goals in the shared state.
		currentState.personalGoals = customGoals;
	
		ViewGroup container = (ViewGroup)findViewById(R.id.customGoalsListContainer);
		container.removeAllViews();
		
		if (currentState.personalGoals != null)
		{
			for (final Goal goal : currentState.personalGoals)
			{
				View goalView = inflater.inflate(R.layout.goal_custom, null);
				
				TextView customGoalLabel = (TextView)goalView.findViewById(R.id.customGoalLabel);
				customGoalLabel.setText(goal.getBezeichnung());
	
				TextView customGoalDetails = (TextView)goalView.findViewById(R.id.customGoalDetails);
				String goalDetailsText = Utilities.getNoFractionDigitsNumberStr(goal.getKm_Leistung());
				goalDetailsText += "km " + getResources().getString(R.string.until2) + " " + goal.getErfuellung_bis();
				customGoalDetails.setText(goalDetailsText);
				
				ImageView customGoalImage = (ImageView)goalView.findViewById(R.id.customGoalImage);
				if (goal.getIcon() != null && goal.getIcon().trim().length() > 0)
				{
					try {
						imageCache.getImageFromUrlOrStorageAndUpdateImageView(new URL(goal.getIcon()), "png", customGoalImage,
								(int)getResources().getDimension(R.dimen.goalImageWidth),
								(int)getResources().getDimension(R.dimen.goalImageHeight)
							);
					} catch (MalformedURLException e) {
						logger.e("malformed URL? " + goal.getIcon(),e );
					}
				}
				else
				{
					customGoalImage.setImageBitmap(null);
					customGoalImage.setBackgroundResource(0);
				}
					
				Button chooseCustomGoalButton = (Button)goalView.findViewById(R.id.chooseCustomGoalButton);
				// As with available goals, a custom goal gets a choose button only while it is
				// selectable.
				if (goal.isWaehlbar())
				{
					chooseCustomGoalButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							startChooseGoalFlow(goal);
						}
					});
				}
				else
				{
					chooseCustomGoalButton.setVisibility(View.GONE);
				}
				
				Button editCustomGoalButton = (Button)goalView.findViewById(R.id.editCustomGoalButton);
				editCustomGoalButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Editing passes this same Goal instance, so the dialog's save writes its
						// fields into it; the checkbox starts from the goal's own contest flag.
						startSaveCustomGoalFlow(goal, goal.isWettbewerbsbezogen(), currentState);
					}
				});
				
				Button deleteCustomGoalButton = (Button)goalView.findViewById(R.id.deleteCustomGoalButton);
				deleteCustomGoalButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Deletion goes through a confirmation dialog first.
						startDeleteCustomGoalFlow(goal);
					}
				});
				
				container.addView(goalView);
			}
		}
		
		// Unlike the other two sections, this one stays visible even when there are no custom
		// goals.
		this.findViewById(R.id.customGoalsHeadline).setVisibility(View.VISIBLE);
		container.setVisibility(View.VISIBLE);
		
		Button createCustomGoalButton = (Button)this.findViewById(R.id.createCustomGoalButton);
		// The listener is set again on every rebuild, replacing the earlier one; each click starts
		// with a fresh Goal and the contest checkbox preset to checked.
		createCustomGoalButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startSaveCustomGoalFlow(new Goal(), true, currentState);
			}
		});
	}
	
	private void startChooseGoalFlow(Goal goal)
	{
		// Choosing needs no confirmation and sends only the goal's id.
		controller.chooseGoalAsynchronously(goal.getS_Ziel());
	}
	
	private void startRemoveGoalFlow(final Goal goal)
	{
		Utilities.showGenericQuestionDialog(
				this,
				this.getResources().getString(R.string.doYouReallyWantToDelete),
				this.getResources().getString(R.string.doYouReallyWantToRemoveThisGoal),
				new AlertDialogDecisionHandler()
				{
					@Override
					public void handlePositiveDecision() {
						// Only a positive answer triggers the backend call; a negative one does
						// nothing.
						controller.removeGoalAsynchronously(goal.getS_Ziel());
					}
	
					@Override
					public void handleNegativeDecision() { }
				}
		);
	}
	
	private void startSaveCustomGoalFlow(final Goal goal, boolean isWettbewerbsBezogenInitiallyChecked, State currentState)
	{
		// A fresh layout is inflated on every opening and stored in the field, so the date picker
		// methods update this dialog rather than an earlier one.
		createEditCustomGoalDialogLayout = inflater.inflate(R.layout.create_edit_custom_goal_dialog, null);

		final EditText titleField = ((EditText)createEditCustomGoalDialogLayout.findViewById(R.id.customGoalTitleField));
		// Input text in the title, description, value and date controls uses the application's
		// background colour.
		titleField.setTextColor(((MyApplication)getApplication()).getBackgroundColor());

		final EditText descriptionField = (EditText)createEditCustomGoalDialogLayout.findViewById(R.id.customGoalDescField);
		descriptionField.setTextColor(((MyApplication)getApplication()).getBackgroundColor());

		final EditText valueField = (EditText)createEditCustomGoalDialogLayout.findViewById(R.id.customGoalValueField);
		Drawable valueDrawable = ResourcesCompat.getDrawable(getResources(), ((MyApplication)getApplication()).getKmEntryImgResourceId(), null);
		valueField.setCompoundDrawablesWithIntrinsicBounds(valueDrawable, null, null, null);
		valueField.setTextColor(((MyApplication)getApplication()).getBackgroundColor());

		final Button datePickerButtonCustomGoalFrom =
				(Button)createEditCustomGoalDialogLayout.findViewById(R.id.datePickerButtonCustomGoalFrom);
		Drawable dateDrawable = ResourcesCompat.getDrawable(getResources(), ((MyApplication)getApplication()).getDateEntryImgResourceId(), null);
		datePickerButtonCustomGoalFrom.setCompoundDrawablesWithIntrinsicBounds(dateDrawable, null, null, null);
		datePickerButtonCustomGoalFrom.setTextColor(((MyApplication)getApplication()).getBackgroundColor());

		final Button datePickerButtonCustomGoalTo =
				(Button)createEditCustomGoalDialogLayout.findViewById(R.id.datePickerButtonCustomGoalTo);
		datePickerButtonCustomGoalTo.setCompoundDrawablesWithIntrinsicBounds(dateDrawable, null, null, null);
		datePickerButtonCustomGoalTo.setTextColor(((MyApplication)getApplication()).getBackgroundColor());

		final CheckBox contestRelatedCheckbox = ((CheckBox)createEditCustomGoalDialogLayout.findViewById(R.id.customGoalContestRelatedCheckbox));
		// The checkbox label is a format string filled with the current competition name.
		contestRelatedCheckbox.setText(String.format(
				getResources().getString(R.string.contestRelated),
				currentState.competitionName));
		// Checking the box hides both date buttons and their labels; unchecking shows them again.
		contestRelatedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					datePickerButtonCustomGoalFrom.setVisibility(View.GONE);
					createEditCustomGoalDialogLayout.findViewById(R.id.datePickerButtonCustomGoalFromLabel).setVisibility(View.GONE);
					datePickerButtonCustomGoalTo.setVisibility(View.GONE);
					createEditCustomGoalDialogLayout.findViewById(R.id.datePickerButtonCustomGoalToLabel).setVisibility(View.GONE);
				}
				else
				{
					datePickerButtonCustomGoalFrom.setVisibility(View.VISIBLE);
					createEditCustomGoalDialogLayout.findViewById(R.id.datePickerButtonCustomGoalFromLabel).setVisibility(View.VISIBLE);
					datePickerButtonCustomGoalTo.setVisibility(View.VISIBLE);
					createEditCustomGoalDialogLayout.findViewById(R.id.datePickerButtonCustomGoalToLabel).setVisibility(View.VISIBLE);
				}
			}
		});

		// The contest checkbox is offered only during an active challenge; otherwise it is hidden
		// and the date controls are forced visible.
		if (((MyApplication)this.getApplication()).weHaveAnActiveChallengeRightNow())
		{
			contestRelatedCheckbox.setVisibility(View.VISIBLE);
		}
		else
		{
			contestRelatedCheckbox.setVisibility(View.GONE);
			datePickerButtonCustomGoalFrom.setVisibility(View.VISIBLE);
			createEditCustomGoalDialogLayout.findViewById(R.id.datePickerButtonCustomGoalFromLabel).setVisibility(View.VISIBLE);
			datePickerButtonCustomGoalTo.setVisibility(View.VISIBLE);
			createEditCustomGoalDialogLayout.findViewById(R.id.datePickerButtonCustomGoalToLabel).setVisibility(View.VISIBLE);
		}

		titleField.setText(goal.getBezeichnung());
		descriptionField.setText(goal.getBeschreibung());
		// A target of 0 or below leaves the value field empty instead of showing a number.
		valueField.setText(goal.getKm_Leistung() > 0 ? String.valueOf(goal.getKm_Leistung()) : "");
		// setChecked also fires the listener above, which adjusts the date controls.
		contestRelatedCheckbox.setChecked(isWettbewerbsBezogenInitiallyChecked);
		// Visibility is then set explicitly: the dates are hidden only if the box is checked and a
		// challenge is active; in every other case the box is unchecked and the dates are shown.
		if (contestRelatedCheckbox.isChecked() && ((MyApplication)this.getApplication()).weHaveAnActiveChallengeRightNow())
		{
			datePickerButtonCustomGoalFrom.setVisibility(View.GONE);
			createEditCustomGoalDialogLayout.findViewById(R.id.datePickerButtonCustomGoalFromLabel).setVisibility(View.GONE);
			datePickerButtonCustomGoalTo.setVisibility(View.GONE);
			createEditCustomGoalDialogLayout.findViewById(R.id.datePickerButtonCustomGoalToLabel).setVisibility(View.GONE);
		}
		else
		{
			contestRelatedCheckbox.setChecked(false);
			datePickerButtonCustomGoalFrom.setVisibility(View.VISIBLE);
			createEditCustomGoalDialogLayout.findViewById(R.id.datePickerButtonCustomGoalFromLabel).setVisibility(View.VISIBLE);
			datePickerButtonCustomGoalTo.setVisibility(View.VISIBLE);
			createEditCustomGoalDialogLayout.findViewById(R.id.datePickerButtonCustomGoalToLabel).setVisibility(View.VISIBLE);
		}
		// The date buttons' texts serve both as the display and as the values read back when
		// saving.
		datePickerButtonCustomGoalFrom.setText(goal.getErfuellung_ab());
		datePickerButtonCustomGoalTo.setText(goal.getErfuellung_bis());

		String headline;
		// An id greater than 0 marks an existing goal and selects the edit headline; otherwise the
		// create headline is used.
		if (goal.getS_Ziel() > 0)
		{
			headline = getResources().getString(R.string.editCustomGoalHeadline);
		}
		else
		{
			headline = getResources().getString(R.string.createCustomGoalHeadline);
		}

		final Context thisActivity = this;
		// The builder is wrapped in a ContextThemeWrapper so the dialog uses the AlertDialogTheme
		// style.
		AlertDialog dialog =
				new AlertDialog.Builder(new ContextThemeWrapper(thisActivity, R.style.AlertDialogTheme))
						.setTitle(headline)
						.setView(createEditCustomGoalDialogLayout)
						.create();

		dialog.setButton(
				AlertDialog.BUTTON_NEGATIVE,
				this.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

		dialog.setButton(
				AlertDialog.BUTTON_POSITIVE,
				this.getResources().getString(R.string.save),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The dialog closes before validation, so an invalid entry is reported
						// only by a toast and the dialog does not stay open.
						dialog.dismiss();

						String valueStr = valueField.getText().toString();
						boolean valueIsInvalid = true;
						float value = -1;
						try
						{
							// Float.parseFloat accepts "12.5" but throws on "12,5" or an empty
							// field, which marks the value invalid; negatives are rejected below
							// and 0 is accepted.
							value = Float.parseFloat(valueStr);
							valueIsInvalid = false;
						}
						catch (NumberFormatException nfe)
						{
							valueIsInvalid = true;
						}

						if (valueIsInvalid || value < 0)
						{
							// Any earlier toast is cancelled first, so messages replace each other
							// instead of queueing.
							LastToastHolder.cancelLastToast();
							Toast toast = Toast.makeText(thisActivity,
									Html.fromHtml("<font color='#ff0000'>" + String.format(getResources().getString(R.string.invalidValue)) + "</font>"),
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
							toast.show();
							LastToastHolder.setLastToast(toast);
						}
						else
						{
							// Title, description and km are written into the goal before the date
							// check, so they remain in the object even when the date range is
							// rejected and nothing is sent.
							goal.setBezeichnung(titleField.getText().toString());
							goal.setBeschreibung(descriptionField.getText().toString());
							goal.setKm_Leistung(value);

							// The contest flag is taken from the checkbox only during an active
							// challenge; otherwise it is forced to false.
							if (((MyApplication)getApplication()).weHaveAnActiveChallengeRightNow())
							{
								goal.setWettbewerbsbezogen(contestRelatedCheckbox.isChecked());
							}
							else
							{
								goal.setWettbewerbsbezogen(false);
							}

							String erfuellungAbStr = datePickerButtonCustomGoalFrom.getText().toString();
							String erfuellungBisStr = datePickerButtonCustomGoalTo.getText().toString();

							boolean endDateIsBeforeStartDate = false;
							if (erfuellungAbStr != null && erfuellungBisStr != null)
							{
								// Both texts are parsed with the app's date pattern; a start
								// strictly after the end is rejected, while equal dates pass
								// because after() returns false.
								DateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT_STR);
								Date start = null;
								Date end = null;
								try {
									start = df.parse(erfuellungAbStr);
									end = df.parse(erfuellungBisStr);
									endDateIsBeforeStartDate = start.after(end);
								} catch (ParseException e) {
									// unparsable dates are not treated as an invalid range
								}
							}

							if (endDateIsBeforeStartDate)
							{
								LastToastHolder.cancelLastToast();
								Toast toast = Toast.makeText(thisActivity,
										Html.fromHtml(
												"<font color='#ff0000'>" +
												String.format(getResources().getString(R.string.endDateIsBeforeStartDate))
												+ "</font>"),
										Toast.LENGTH_LONG);
								toast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
								toast.show();
								LastToastHolder.setLastToast(toast);
							}
							else
							{
								goal.setErfuellung_ab(erfuellungAbStr);
								goal.setErfuellung_bis(erfuellungBisStr);

								// The parsed value, not the text, is sent together with the goal's
								// id, flags and the two date strings.
								controller.saveCustomGoalAsynchronously(
										goal.getS_Ziel(),
										goal.getBezeichnung(),
										goal.getBeschreibung(),
										value,
										goal.isWettbewerbsbezogen(),
										goal.getErfuellung_ab(),
										goal.getErfuellung_bis()
								);
							}
						}
					}
				});

		dialog.show();
	}
	
	private void startDeleteCustomGoalFlow(final Goal goal)
	{
		Utilities.showGenericQuestionDialog(
				this,
				this.getResources().getString(R.string.doYouReallyWantToDelete),
				this.getResources().getString(R.string.doYouReallyWantToDeleteThisEntry),
				new AlertDialogDecisionHandler()
				{
					@Override
					public void handlePositiveDecision() {
						// Only a positive answer deletes the custom goal on the backend.
						controller.deleteCustomGoalAsynchronously(goal.getS_Ziel());
					}

					@Override
					public void handleNegativeDecision() { }
				}
		);
	}

	/**
	 * Public handler taking a View; opens an info dialog with the goals screen header text.
	 */
	public void showGoalsScreenHeaderInfo(View view)
	{
		Utilities.showGenericInfoDialog(
				this,
				getResources().getString(R.string.info),
				getResources().getString(R.string.goalsScreenHeaderInfo2)
		);
	}

	public void showDatePickerDialogCustomGoalFrom(View view)
	{
		DatePickerFragmentForCustomGoal newFragment = new DatePickerFragmentForCustomGoal();
    	// The picker targets the dialog layout stored by startSaveCustomGoalFlow, so it needs a
    	// dialog opened first; true selects the from date.
    	newFragment.init(createEditCustomGoalDialogLayout, true);
    	newFragment.show(getSupportFragmentManager(), "datePickerForCustomGoalFrom");
	}

	public void showDatePickerDialogCustomGoalTo(View view)
	{
		DatePickerFragmentForCustomGoal newFragment = new DatePickerFragmentForCustomGoal();
    	// Same as the from picker, with false selecting the to date.
    	newFragment.init(createEditCustomGoalDialogLayout, false);
    	newFragment.show(getSupportFragmentManager(), "datePickerForCustomGoalTo");
	}

	public void goalsMoreInfoButtonClicked(View view)
	{
		try
		{
			// Opens the configured more-info URL in a webview dialog titled with the info text.
			Utilities.showWebviewDialog(
					this,
					((MyApplication) getApplication()).getGoalsMoreInfoPageUrl(),
					getResources().getString(R.string.info),
					false
			);
		}
		catch (Throwable e)
		{
			// Any Throwable from opening the page is caught and logged together with the URL, so a
			// bad URL does not crash the screen.
			logger.e("Failed to parse goalsMoreInfoPageUrl: " + ((MyApplication) getApplication()).getGoalsMoreInfoPageUrl(),e);
		}
	}
}
