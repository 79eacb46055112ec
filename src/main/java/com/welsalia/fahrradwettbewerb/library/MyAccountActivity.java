/*
 * Renders the logged-in user's overview screen from the shared State and offers quick km entry, a
 * manual refresh and the dynamic challenges. onCreate registers the activity with MyApplication
 * and builds the layout, drawer and image cache. Each onResume redraws the figures through
 * rebuildOverview, then runs any pending action stored in State. showOverview fills every view
 * through setText and showFigure, which hide views that have nothing to show, and showTrophies
 * rebuilds the icon row. The quick entry dialog writes its value, submission type and follow-up
 * action into State before switching to RecordActivity and finishing this screen.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.welsalia.fahrradwettbewerb.library.backend.TrophyData;
import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The overview page shown after login: the user's figures from State, the trophies, a refresh
 * (OVERVIEW) and the ways to the quick km entry and to the dynamic challenges. On resume it runs
 * the action the server or a push notification left for this page.
 */
public class MyAccountActivity extends BaseActivity {

	private static final Logger logger = Logger.getLogger(MyAccountActivity.class);

	/**
	 * Created in onCreate, which always runs before onResume, so pending actions and refreshes can
	 * rely on it being set.
	 */
	private Controller controller;
	/**
	 * Initialised in onCreate before the first onResume, so showTrophies never meets an
	 * uninitialised cache.
	 */
	private ImageCache imageCache;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.i("creating activity");

		((MyApplication)getApplication()).setMyAccountActivity(this);

		controller = new Controller(getApplication());

		LayoutInflater inflater = getLayoutInflater();
		// Inflated without a parent so setBackground can style the root view before it becomes the
		// content view.
		View view = inflater.inflate(R.layout.my_account, null);
		setBackground(view);
		setContentView(view);

		imageCache = new ImageCache(this);
		imageCache.init();

		// The drawer is built once, from State as it is at creation; later State changes do not
		// rebuild it.
		createDrawerMenu(StateHolder.getState());
	}


	@Override
	public void onResume() {
		super.onResume();
		logger.i("resuming activity");
		// Redrawn on every resume, because State may have changed while another screen was in
		// front.
		rebuildOverview();

		State state = StateHolder.getState();
		// At most one pending action is handled per resume: the quick entry dialog here, any other
		// action through Controller.
		String action = state.actionToPerformOnOverviewPage;
		if ("showQuickEntryDialog".equals(action)) {
			// Cleared before the dialog opens, so the next resume does not open a second dialog.
			state.actionToPerformOnOverviewPage = null;
			showQuickEntryDialog();
		} else if (action != null) {
			// performAction clears the pending action itself
			controller.performAction(this, action, state.actionToPerformView, state.actionToPerformMessage, state.actionToPerformUrl);
		}
	}


	/**
	 * Shows the State's overview figures again. Controller calls this from its response handlers.
	 */
	public void rebuildOverview() {
		// Callers may be on a background thread, and views may only be touched on the UI thread;
		// on the UI thread the runnable runs at once.
		runOnUiThread(new Runnable() {
			public void run() {
				// State is read when the runnable runs, not when it is posted, so the newest
				// figures are drawn.
				showOverview(StateHolder.getState());
			}
		});
	}


	private void showOverview(State state) {
		MyApplication app = (MyApplication)getApplication();

		setText(R.id.myAccountCompetitionName, state.competitionName);
		showFigure(R.id.myAccountKmThisCompetitionBlock, R.id.myAccountKmThisCompetition, R.id.myAccountKmThisCompetitionLabel,
				Utilities.getStandardNumberStr(state.kmThisCompetitionOrThisYear), state.kmThisCompetitionOrThisYearLabel);
		showFigure(R.id.myAccountKmOverallBlock, R.id.myAccountKmOverall, R.id.myAccountKmOverallLabel,
				Utilities.getStandardNumberStr(state.kmOverallThisUser), state.kmOverallThisUserLabel);
		// kmOverallAllUsers and participantsMainCompetition can be null, and a null value hides
		// their whole block through showFigure.
		showFigure(R.id.myAccountKmAllUsersBlock, R.id.myAccountKmAllUsers, R.id.myAccountKmAllUsersLabel,
				state.kmOverallAllUsers == null ? null : Utilities.getNoFractionDigitsNumberStrWithGrouping(state.kmOverallAllUsers), state.kmOverallAllUsersLabel);
		showFigure(R.id.myAccountParticipantsBlock, R.id.myAccountParticipants, R.id.myAccountParticipantsLabel,
				state.participantsMainCompetition == null ? null : Utilities.getNoFractionDigitsNumberStrWithGrouping(state.participantsMainCompetition), state.participantsMainCompetitionLabel);
		// Visibility follows the comparison text, not the km figure; with text present the value
		// reads, for example, "12.5 km" if getStandardNumberStr gives "12.5".
		showFigure(R.id.myAccountComparisonBlock, R.id.myAccountComparison, R.id.myAccountComparisonLabel,
				state.comparisonPrevContestText == null ? null : Utilities.getStandardNumberStr(state.comparisonPrevContestKm) + " " + getString(R.string.km), state.comparisonPrevContestText);

		// CO2 and calories always get non-null text, so these two views are always shown.
		setText(R.id.myAccountCo2, Utilities.getNoFractionDigitsNumberStrWithGrouping(state.co2) + " " + getString(R.string.kgCo2));
		setText(R.id.myAccountCalories, Utilities.getNoFractionDigitsNumberStrWithGrouping(state.calories) + " " + getString(R.string.kcal));

		((ProgressBar)findViewById(R.id.myAccountBewegungsbedarfProgressBar)).setProgress((int)state.bewegungsbedarfPercentage);
		// The bar above gets the percentage cut to an int (99.9 becomes 99). The text is
		// "<percent> % <label>" when a label is present, otherwise the bewegungsbedarfInfoText
		// format with the percentage.
		setText(R.id.myAccountBewegungsbedarfText, state.bewegungsbedarfPercentageLabel != null
				? Utilities.getNoFractionDigitsNumberStr(state.bewegungsbedarfPercentage) + " % " + state.bewegungsbedarfPercentageLabel
				: String.format(getString(R.string.bewegungsbedarfInfoText), Utilities.getNoFractionDigitsNumberStr(state.bewegungsbedarfPercentage)));

		// Hidden when the user does not take part in RZA; otherwise a server label wins over the
		// formatted rzaJourneyPercentage.
		setText(R.id.myAccountRzaShare, !state.participatesInRZA ? null : state.rzaJourneyPercentageLabel != null ? state.rzaJourneyPercentageLabel
				: String.format(getString(R.string.myAccountRzaShare), state.rzaJourneyPercentage));
		// A rank of 0 or below counts as no rank and hides the line, as does a disabled module.
		setText(R.id.myAccountFriendshipRaceRank, app.friendRankingEnabled(state.region) && state.friendshipRaceRank > 0
				? String.format(getString(R.string.myAccountFriendshipRaceRank), state.friendshipRaceRank) : null);
		setText(R.id.myAccountTeamRaceRank, app.teamRacesEnabled(state.region) && state.teamRaceRank > 0
				? String.format(getString(R.string.myAccountTeamRaceRank), state.teamRaceRank) : null);

		// One flag governs both the target group rank and the overall rank.
		boolean rankingsEnabled = app.targetGroupsAndRankingsEnabled(state.region);
		// withExtraText puts a non-blank Zusatztext on its own line below the formatted rank.
		setText(R.id.myAccountTargetGroupRank, rankingsEnabled && state.zielgruppe != null
				? withExtraText(String.format(getString(R.string.myAccountTargetGroupRank), state.zielgruppe.getGruppe(), state.zielgruppe.getPlatz()), state.zielgruppe.getZusatztext()) : null);
		setText(R.id.myAccountOverallRank, rankingsEnabled && state.gesamtrang != null
				? withExtraText(String.format(getString(R.string.myAccountOverallRank), state.gesamtrang.getPlatz()), state.gesamtrang.getZusatztext()) : null);

		showTrophies(state, app);
	}


	/**
	 * The highest trophies (ids) with their icons from the trophy set, at most
	 * getMaxUserTrophiesCount() of them.
	 */
	private void showTrophies(State state, MyApplication app) {
		LinearLayout trophiesLayout = (LinearLayout)findViewById(R.id.myAccountTrophies);
		// Icons are cleared first because showOverview runs on every resume; without this they
		// would pile up.
		trophiesLayout.removeAllViews();
		// The container is hidden when trophies are off for the region or the user has none.
		if (!app.trophiesEnabled(state.region) || state.highestTrophies == null || state.highestTrophies.length == 0) {
			findViewById(R.id.myAccountTrophiesContainer).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.myAccountTrophiesContainer).setVisibility(View.VISIBLE);
		// The headline shows the total trophy count, while the icons below are capped by
		// getMaxUserTrophiesCount.
		setText(R.id.myAccountTrophiesHeadline, String.format(getString(R.string.myAccountTrophies), state.allTrophiesCount));

		// Counts only icons actually added, so an id missing from trophySet or a bad URL frees its
		// slot; with a limit of 3 and ids A, B, C, D where B is unknown, A, C and D are shown.
		int shown = 0;
		for (String trophyId : state.highestTrophies) {
			if (shown >= app.getMaxUserTrophiesCount()) {
				break;
			}
			// A missing trophy set ends the whole loop, not just this id.
			if (state.trophySet == null) {
				logger.e("trophy data is missing!");
				break;
			}
			for (TrophyData trophy : state.trophySet) {
				// Ids match ignoring case; the break below stops at the first matching entry.
				if (trophy.getId().equalsIgnoreCase(trophyId)) {
					ImageView trophyIcon = new ImageView(this);
					trophyIcon.setPadding(5, 5, 5, 5);
					// The hourglass stays as the icon until the image cache puts the real one into
					// the view.
					trophyIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.hourglass, null));
					try {
						// A malformed URL throws before addView, so that trophy is logged, not
						// added and not counted.
						imageCache.getImageFromUrlOrStorageAndUpdateImageView(new URL(trophy.getIcon()), "png", trophyIcon);
						trophiesLayout.addView(trophyIcon);
						shown++;
					} catch (MalformedURLException ex) {
						logger.e("failed to load trophy icon from url: " + trophy.getIcon(), ex);
					}
					break;
				}
			}
		}
	}


	/**
	 * Shows value and label of one figure block; a null value hides the block, a null label keeps
	 * the default label of the layout.
	 */
	private void showFigure(int blockId, int valueId, int labelId, String value, String label) {
		// The value text is still set when value is null; only the block's visibility depends on
		// it.
		findViewById(blockId).setVisibility(value == null ? View.GONE : View.VISIBLE);
		((TextView)findViewById(valueId)).setText(value);
		if (label != null) {
			((TextView)findViewById(labelId)).setText(label);
		}
	}


	private void setText(int textViewId, String text) {
		TextView textView = (TextView)findViewById(textViewId);
		textView.setText(text);
		// Whitespace-only text hides the view too, for example "  ".
		textView.setVisibility(text == null || text.trim().length() == 0 ? View.GONE : View.VISIBLE);
	}


	private static String withExtraText(String text, String extraText) {
		// ("Rank 5", " ") gives "Rank 5"; ("Rank 5", "Top 10") gives "Rank 5\nTop 10".
		return extraText == null || extraText.trim().length() == 0 ? text : text + "\n" + extraText;
	}


	/**
	 * Asks for the km (or the meter reading, for a bike that records readings) and hands the value
	 * to RecordActivity, which opens its manual input with it.
	 */
	public void showQuickEntryDialog() {
		final State state = StateHolder.getState();
		// Read and reading-type submissions decide only the hint; both paths parse the value the
		// same way.
		final boolean isReading = Constants.SUBMISSION_TYPE_READING.equals(state.selectedBikeSubmissionType);

		final EditText valueField = new EditText(this);
		// Decimal numeric keyboard without a sign flag.
		valueField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		valueField.setHint(isReading ? R.string.pleaseEnterReading : R.string.pleaseEnterDistance);

		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
		new AlertDialog.Builder(ctw)
			.setTitle(getString(R.string.enterValuesTabHeader))
			.setView(valueField)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String input = valueField.getText().toString();
					float value;
					try {
						// Unparsable input becomes -1, so it fails the same check as zero and
						// negative values.
						value = Float.parseFloat(Utilities.sanitizeFloatString(input).trim());
					} catch (NumberFormatException e) {
						value = -1;
					}
					// Only values above 0 go on; the toast appends the raw input, and the dialog
					// closes anyway, so the user must open it again.
					if (value <= 0) {
						Toast.makeText(MyAccountActivity.this, getString(R.string.invalidValue) + input, Toast.LENGTH_LONG).show();
						return;
					}
					state.quickEntryValueToUseWhenResumingRecordActivity = value;
					// With no bike submission type selected, the value is treated as a distance.
					state.quickEntrySubmissionType = state.selectedBikeSubmissionType != null ? state.selectedBikeSubmissionType : Constants.SUBMISSION_TYPE_DISTANCE;
					// State carries value, type and action to RecordActivity because the Intent
					// itself carries no extras.
					state.actionToPerformWhenResumingRecordActivity = "showManualInput";
					startActivity(new Intent(MyAccountActivity.this, RecordActivity.class));
					// finish() removes this screen from the back stack, so Back from
					// RecordActivity does not return here.
					finish();
				}
			})
			.show();
	}


	/*
	 * Callback methods below (android:onClick in my_account.xml).
	 */

	public void refreshButtonClicked(View view) {
		// Controller shows the button again (icon_ok or icon_refresh) when OVERVIEW has answered
		view.setVisibility(View.INVISIBLE);
		// Starts the OVERVIEW call; the hidden button keeps it from being pressed again while the
		// call runs.
		controller.getOverviewAsynchronously(this);
	}


	public void quickEntryButtonClicked(View view) {
		// Same dialog that a pending "showQuickEntryDialog" action opens in onResume.
		showQuickEntryDialog();
	}


	public void dynamicChallengesButtonClicked(View view) {
		startActivity(new Intent(this, DynamicChallengesActivity.class));
	}

}
