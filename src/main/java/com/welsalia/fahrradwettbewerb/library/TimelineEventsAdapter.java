/*
 * Turns an array of timeline events into list rows for a timeline screen. getView picks a row
 * layout from each event's type string, then fills that layout in a matching branch: distance
 * totals with a progress bar fed from shared StateHolder state, POI collection levels with star
 * icons, ridden km and counter changes, rza entries, messages, goals with a flagged progress bar,
 * and a generic fallback. Icons and logos load through the shared ImageCache, and two private
 * helpers format icons and user notes for several branches. The adapter reads the array it was
 * given and never changes it.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.welsalia.fahrradwettbewerb.library.backend.POIChallenge;
import com.welsalia.fahrradwettbewerb.library.backend.TimelineEvent;
import com.welsalia.fahrradwettbewerb.library.util.FileCache;
import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.ProgressBarWithInfoFlags;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.net.URL;
import java.util.Date;

public class TimelineEventsAdapter extends BaseAdapter {
	
	Logger logger = Logger.getLogger(TimelineEventsAdapter.class);
	
	/**
	 * The owning activity supplies the inflater, resources, the application object and the context
	 * for info dialogs.
	 */
	private TimelineActivity timelineActivity;
	private LayoutInflater inflater;
	private ImageCache imageCache;
	private FileCache fileCache;

    /**
     * May be null; getCount then reports 0 and getItem returns null, so the list stays empty.
     * getView indexes the array directly.
     */
    private TimelineEvent[] timelineEvents;
	
	public TimelineEventsAdapter(TimelineActivity timelineActivity, ImageCache imageCache, FileCache fileCache, TimelineEvent[] timelineEvents) {
		this.timelineActivity = timelineActivity;
		this.imageCache = imageCache;
		this.fileCache = fileCache;
		this.timelineEvents = timelineEvents;
	    
	    // The inflater is taken once from the activity and reused for every row.
	    inflater = timelineActivity.getLayoutInflater();
	}
	
	@Override
	public int getCount() {
		return timelineEvents == null ? 0 : timelineEvents.length;
	}

	@Override
	public TimelineEvent getItem(int position) {
		return timelineEvents == null ? null : timelineEvents[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final TimelineEvent ev = timelineEvents[position];
		
		View view;
		// The type string selects the row layout, and any type not matched here gets the standard
		// layout. The second chain below must test the same strings so that each layout is filled
		// by its own branch.
		if(ev.getType().equals("km_gesamt")) {
		    view = inflater.inflate(R.layout.timeline_events_list_entry_km_gesamt, null);
		}
		else if(ev.getType().equals("poi_collection_levels")) {
            view = inflater.inflate(R.layout.timeline_events_list_entry_poi_collection_levels, null);
        }
		else if(ev.getType().equals("km")) {
		    view = inflater.inflate(R.layout.timeline_events_list_entry_km, null);
		}
		else if(ev.getType().equals("rza")) {
		    view = inflater.inflate(R.layout.timeline_events_list_entry_rza, null);
		}
		else if(ev.getType().equals("message")) {
		    view = inflater.inflate(R.layout.timeline_events_list_entry_message, null);
		}
		else if(ev.getType().equals("goal")) {
            view = inflater.inflate(R.layout.timeline_events_list_entry_goal, null);
        }
		else if(ev.getType().equals("poi_found")) {
            view = inflater.inflate(R.layout.timeline_events_list_entry_poi_found, null);
        }
		else {
		    view = inflater.inflate(R.layout.timeline_events_list_entry_standard, null);
		}
		
		// These views are looked up once for every type; each branch below only touches the views
		// its own layout uses.
		TextView tsView = (TextView) view.findViewById(R.id.timelineEventsListEntryTs);
		TextView subjectView = (TextView) view.findViewById(R.id.timelineEventsListEntrySubject);
		TextView textView = (TextView) view.findViewById(R.id.timelineEventsListEntryText);
		ImageView iconView = (ImageView) view.findViewById(R.id.timelineEventsListEntryIcon);
		ImageView solidCircleView = (ImageView) view.findViewById(R.id.timelineEventsListEntrySolidCircle);
		if(ev.getType().equals("km_gesamt")) {
		    // The subject is the total km formatted by Utilities plus the localized km unit; a
		    // null description becomes empty text.
		    subjectView.setText(Utilities.getStandardNumberStr(ev.getKm()) + " " + timelineActivity.getResources().getString(R.string.km));
		    textView.setText(Html.fromHtml(ev.getDescription() != null ? ev.getDescription() : ""));
		    
	        // The percentage comes from the shared state, not from the event, so every km_gesamt
	        // row shows the same value.
	        State state = StateHolder.getState();
            TextView bewegungsbedarfTextView = (TextView) view.findViewById(R.id.bewegungsbedarfText);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.bewegungsbedarfProgressBar);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress((int)(state.bewegungsbedarfPercentage));
            }
            else {
                progressBar.setProgress((int)(state.bewegungsbedarfPercentage));
            }
            // The layout's progress drawable must be a RotateDrawable wrapping a GradientDrawable,
            // otherwise these casts throw ClassCastException.
            RotateDrawable rotateDrawable = (RotateDrawable) progressBar.getProgressDrawable();
            GradientDrawable shape = (GradientDrawable) rotateDrawable.getDrawable();
            // The percentage is shown without fraction digits inside the localized info text.
            bewegungsbedarfTextView.setText(String.format(timelineActivity.getResources().getString(R.string.bewegungsbedarfInfoText), Utilities.getNoFractionDigitsNumberStr(state.bewegungsbedarfPercentage)));
            shape.setColor(timelineActivity.getResources().getColor(R.color.white));
		    
		    // km_gesamt rows always show the link arrow.
		    View arrowView = view.findViewById(R.id.timelineEventsListEntryLinkArrow);
		    arrowView.setVisibility(View.VISIBLE);
		}
		else if(ev.getType().equals("poi_collection_levels")) {
		    State state = StateHolder.getState();
		    // The challenge config is looked up by the event's action id; its POI type drives
		    // enablement, counts, levels and the logo below.
		    POIChallenge pcc = Utilities.getChallengeConfigForId(ev.getS_Aktion());
		    
            boolean poiChallengeEnabledForPoiType = true;
            // Only LIGHTHOUSE is checked against the application for the current region; any other
            // type is logged and treated as disabled, which hides the whole block.
            switch(pcc.getPoiType()) {
                case LIGHTHOUSE:
                    poiChallengeEnabledForPoiType = ((MyApplication)timelineActivity.getApplication()).poiChallengeEnabledForPoiType(pcc.getPoiType(), StateHolder.getState().region);
                    break;
                default:
                    logger.e("unrecognized POI type: " + pcc.getPoiType());
                    poiChallengeEnabledForPoiType = false;
            }
            
            if(poiChallengeEnabledForPoiType) {
                // The total POI count comes from the application for the region, while the found
                // count is the size of the found-id collection built from the shared state.
                int totalCount = ((MyApplication)timelineActivity.getApplication()).getTotalPOICount(pcc.getPoiType(), ev.getS_Aktion(), timelineActivity, StateHolder.getState().region, fileCache);
                int foundCount = Utilities.getFoundPOIIds(pcc.getPoiType(), ev.getS_Aktion(), state, timelineActivity.getApplication(), fileCache).size();
                // The level is derived from how many POIs the user has found for this action, and
                // maxLevel caps how many stars the row can show.
                int poiCollectionLevel = Utilities.getPOICollectionLevel(pcc.getPoiType(), ev.getS_Aktion(), foundCount);
                int maxLevel = Utilities.getPOICollectionMaxLevel(pcc.getPoiType(), ev.getS_Aktion());
                
                if(pcc.getPoiType() == POIType.LIGHTHOUSE) {
                    ImageView logo = (ImageView) view.findViewById(R.id.poiCollectionLevelsLogo);
    	            if(logo != null) {
    	                try {
                            // A failed load, such as a malformed icon URL, is only logged; the
                            // logo view keeps whatever it held.
                            imageCache.getImageFromUrlOrStorageAndUpdateImageView(new URL(((MyApplication)timelineActivity.getApplication()).getChallengeIconUrlForPOIType(pcc.getPoiType())), "png", logo);
                        }
                        catch (Exception e) {
                            logger.e("failed to load passathon logo from: " + ((MyApplication)timelineActivity.getApplication()).getChallengeIconUrlForPOIType(pcc.getPoiType()));
                        }
    	            }
                }
                
                // Stars beyond maxLevel are removed: with maxLevel 2, star3 and star4 become GONE
                // while star1 and star2 stay.
                if(maxLevel <= 1) {
                    ImageView star2 = (ImageView) view.findViewById(R.id.poiCollectionLevelsStar2);
                    star2.setVisibility(View.GONE);
                }
                
                if(maxLevel <= 2) {
                    ImageView star3 = (ImageView) view.findViewById(R.id.poiCollectionLevelsStar3);
                    star3.setVisibility(View.GONE);
                }
                
                if(maxLevel <= 3) {
                    ImageView star4 = (ImageView) view.findViewById(R.id.poiCollectionLevelsStar4);
                    star4.setVisibility(View.GONE);
                }
                
                ImageView levelIcon1 = (ImageView) view.findViewById(R.id.poiCollectionLevelsStar1);
                ImageView levelIcon2 = (ImageView) view.findViewById(R.id.poiCollectionLevelsStar2);
                ImageView levelIcon3 = (ImageView) view.findViewById(R.id.poiCollectionLevelsStar3);
                ImageView levelIcon4 = (ImageView) view.findViewById(R.id.poiCollectionLevelsStar4);
                
                // Every star first gets the level-0 image, then stars up to the reached level are
                // overwritten: at level 2, stars 1 and 2 show level images 1 and 2, while stars 3
                // and 4 keep level 0.
                Utilities.setLevelIcon(ev.getS_Aktion(), 0, imageCache, levelIcon1);
                Utilities.setLevelIcon(ev.getS_Aktion(), 0, imageCache, levelIcon2);
                Utilities.setLevelIcon(ev.getS_Aktion(), 0, imageCache, levelIcon3);
                Utilities.setLevelIcon(ev.getS_Aktion(), 0, imageCache, levelIcon4);
                
                if(poiCollectionLevel >= 1) {
                    Utilities.setLevelIcon(ev.getS_Aktion(), 1, imageCache, levelIcon1);
                }
                if(poiCollectionLevel >= 2) {
                    Utilities.setLevelIcon(ev.getS_Aktion(), 2, imageCache, levelIcon2);
                }
                if(poiCollectionLevel >= 3) {
                    Utilities.setLevelIcon(ev.getS_Aktion(), 3, imageCache, levelIcon3);
                }
                if(poiCollectionLevel >= 4) {
                    Utilities.setLevelIcon(ev.getS_Aktion(), 4, imageCache, levelIcon4);
                }
                
                view.findViewById(R.id.poiCollectionLevelsTopText).setVisibility(View.VISIBLE);
                // The top text is the localized nOfNFound string filled with foundCount and
                // totalCount, followed by " | Level " and the level; on API 24 and newer the
                // compact HTML mode is passed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    ((TextView)view.findViewById(R.id.poiCollectionLevelsTopText)).setText(Html.fromHtml(String.format(timelineActivity.getResources().getString(R.string.nOfNFound), foundCount, totalCount) + " | " + "Level " + poiCollectionLevel, Html.FROM_HTML_MODE_COMPACT));
                }
                else{
                    ((TextView)view.findViewById(R.id.poiCollectionLevelsTopText)).setText(Html.fromHtml(String.format(timelineActivity.getResources().getString(R.string.nOfNFound), foundCount, totalCount) + " | " + "Level " + poiCollectionLevel));
                }
                ((TextView)view.findViewById(R.id.poiCollectionLevelsBottomText)).setText(timelineActivity.getResources().getString(R.string.findAllNow));
                view.findViewById(R.id.poiCollectionLevelsBlock).setVisibility(View.VISIBLE);
            }
            else {
                // A disabled challenge hides the whole levels block.
                view.findViewById(R.id.poiCollectionLevelsBlock).setVisibility(View.GONE);
            }
		}
		else if(ev.getType().equals("poi_found")) {
            subjectView.setText(Html.fromHtml(ev.getTitle() != null ? ev.getTitle() : ""));
            if(ev.getDatetime() != null && ev.getDatetime().trim().length() > 0) {
                // Keeps the first 16 characters of datetime, so the string must be at least that
                // long or substring throws. A null or blank datetime falls back to the plain date.
                tsView.setText(ev.getDatetime().substring(0, 16));
            }
            else {
                tsView.setText(ev.getDatum());
            }
            textView.setText(Html.fromHtml(ev.getDescription() != null ? ev.getDescription() : ""));
            addIcon(ev, iconView, solidCircleView);
            
            View arrowView = view.findViewById(R.id.timelineEventsListEntryLinkArrow);
            arrowView.setVisibility(View.VISIBLE);
        }
		else if(ev.getType().equals("km")) {
		    // Three cases: ridden-km submissions show the value as added km; otherwise a counter
		    // change shows either a reading or, with no value, the change itself; everything else
		    // shows the value or the display distance. getSubmission_type must not be null here.
		    if(ev.getSubmission_type().equals("gefahrene_km")) {
		        subjectView.setText("+ " + Utilities.getStandardNumberStr(ev.getValue() != null ? ev.getValue() : 0.0) + " " + timelineActivity.getResources().getString(R.string.km));
		        // The text joins the bike name, a work-ride note, a counter change note and the
		        // truncated user info; missing parts add nothing.
		        textView.setText(ev.getRad_name() + (ev.isDienstfahrt() ? " (" + timelineActivity.getResources().getString(R.string.rideToWork) + ")" : "") +
		                (ev.getZaehlerwechsel() != null ? " (" + timelineActivity.getResources().getString(R.string.zaehlerstandChangeHeadline) + ": " + Utilities.getStandardNumberStr(ev.getZaehlerwechsel()) + " " + timelineActivity.getResources().getString(R.string.km) + ")" : "") +
                        getTruncatedUserInfo(ev));
		    }
		    else if(ev.getZaehlerwechsel() != null) {
		        if(ev.getValue() != null) {
		            String valPrefix = "";
		            // With a display distance the subject shows it as added km, and the raw value
		            // moves into a bracketed readingForTimeline line above the bike name; for
		            // example, distance 12 and value 1250 give subject "+ 12 km" and a first text
		            // line carrying 1250 km, as formatted by Utilities.
		            if(ev.getDistanz_darstellung() != null) {
		                subjectView.setText("+ " + Utilities.getStandardNumberStr(ev.getDistanz_darstellung()) + " " + timelineActivity.getResources().getString(R.string.km));
		                valPrefix = "(" + timelineActivity.getResources().getString(R.string.readingForTimeline) + ": " + Utilities.getStandardNumberStr(ev.getValue()) + " " + timelineActivity.getResources().getString(R.string.km) + ")\n";
		            }
		            else {
		                subjectView.setText(Utilities.getStandardNumberStr(ev.getValue() != null ? ev.getValue() : 0.0) + " " + timelineActivity.getResources().getString(R.string.km));
		            }

	                textView.setText(valPrefix + ev.getRad_name() + (ev.isDienstfahrt() ? " (" + timelineActivity.getResources().getString(R.string.rideToWork) + ")" : "") +
	                        (ev.getZaehlerwechsel() != null ? " (" + timelineActivity.getResources().getString(R.string.zaehlerstandChangeHeadline) + ": " + Utilities.getStandardNumberStr(ev.getZaehlerwechsel()) + " " + timelineActivity.getResources().getString(R.string.km) + ")" : "") +
                            getTruncatedUserInfo(ev));
		        }
		        else {
		            // With no value at all, the subject is the counter change itself and the text
		            // leaves out the change note.
		            subjectView.setText(timelineActivity.getResources().getString(R.string.zaehlerstandChangeHeadline) + ": " + Utilities.getStandardNumberStr(ev.getZaehlerwechsel()) + " " + timelineActivity.getResources().getString(R.string.km));
		            
		            textView.setText(ev.getRad_name() + (ev.isDienstfahrt() ? " (" + timelineActivity.getResources().getString(R.string.rideToWork) + ")" : "") +
                            getTruncatedUserInfo(ev));
		        }
		    }
		    else {
                // Without a counter change, a null value is shown as 0.
                String valPrefix = "";
                if(ev.getDistanz_darstellung() != null) {
                    subjectView.setText("+ " + Utilities.getStandardNumberStr(ev.getDistanz_darstellung()) + " " + timelineActivity.getResources().getString(R.string.km));
                    valPrefix = "(" + timelineActivity.getResources().getString(R.string.readingForTimeline) + ": " + Utilities.getStandardNumberStr(ev.getValue() != null ? ev.getValue() : 0.0) + " " + timelineActivity.getResources().getString(R.string.km) + ")\n";
                }
                else {
                    subjectView.setText(Utilities.getStandardNumberStr(ev.getValue() != null ? ev.getValue() : 0.0) + " " + timelineActivity.getResources().getString(R.string.km));
                }

                textView.setText(valPrefix + ev.getRad_name() + (ev.isDienstfahrt() ? " (" + timelineActivity.getResources().getString(R.string.rideToWork) + ")" : "") +
                        getTruncatedUserInfo(ev));
            }
	        
	        // The km row always shows the plain date and a link arrow, whichever case above ran.
	        tsView.setText(ev.getDatum());
	        View arrowView = view.findViewById(R.id.timelineEventsListEntryLinkArrow);
            arrowView.setVisibility(View.VISIBLE);
		}
		else if(ev.getType().equals("rza")) {
		    // A row counts as distance when it is a ridden-km submission or carries a positive
		    // value; otherwise the description itself becomes the subject.
		    if((ev.getSubmission_type() != null && ev.getSubmission_type().equals("gefahrene_km")) ||
		       (ev.getValue()!= null && ev.getValue() > 0)) {
		        subjectView.setText("+ " + Utilities.getStandardNumberStr(ev.getValue() != null ? ev.getValue() : 0.0) + " " + timelineActivity.getResources().getString(R.string.km));
		        textView.setText((ev.getDescription() != null && ev.getDescription().trim().length() > 0 ? ev.getDescription() : "") + (ev.isDienstfahrt() ? " (" + timelineActivity.getResources().getString(R.string.rideToWork) + ")" : "") +
                        (ev.getZaehlerwechsel() != null ? " (" + timelineActivity.getResources().getString(R.string.zaehlerstandChangeHeadline) + ": " + Utilities.getStandardNumberStr(ev.getZaehlerwechsel()) + " " + timelineActivity.getResources().getString(R.string.km) + ")" : "") +
                        getTruncatedUserInfo(ev));		        
		    }
		    else {
		        subjectView.setText(ev.getDescription());
                // The text is empty unless the event is a work ride, in which case it holds only
                // the bracketed rideToWork note.
                textView.setText((ev.isDienstfahrt() ? " (" + timelineActivity.getResources().getString(R.string.rideToWork) + ")" : ""));
		    }
            tsView.setText(ev.getDatum());
            addIcon(ev, iconView, solidCircleView);
            
            // This is checked against the current time on every bind. When modification is not
            // allowed, the arrow is INVISIBLE, which keeps its space so the row layout does not
            // shift.
            boolean rzaModificationAllowed = Utilities.userParticipatesInRzaAndModificationIsAllowedForDate(new Date());
            if(rzaModificationAllowed) {
                View arrowView = view.findViewById(R.id.timelineEventsListEntryLinkArrow);
                arrowView.setVisibility(View.VISIBLE);
            }
            else {
                View arrowView = view.findViewById(R.id.timelineEventsListEntryLinkArrow);
                arrowView.setVisibility(View.INVISIBLE);
            }
        }
		else if(ev.getType().equals("message")) {
            TextView senderView = (TextView) view.findViewById(R.id.timelineEventsListEntrySender);
            senderView.setText(Html.fromHtml(ev.getSender_name() != null ? ev.getSender_name() : ""));
            subjectView.setText(Html.fromHtml(ev.getSubject() != null ? ev.getSubject() : ""));
            // Unlike poi_found there is no fallback here: datetime must be non-null and at least
            // 16 characters long.
            tsView.setText(ev.getDatetime().substring(0, 16));
            textView.setText(Html.fromHtml(ev.getDescription() != null ? ev.getDescription() : ""));
            addIcon(ev, iconView, solidCircleView);
            
            View arrowView = view.findViewById(R.id.timelineEventsListEntryLinkArrow);
            arrowView.setVisibility(View.VISIBLE);
        }
		else if(ev.getType().equals("goal")) {
		    subjectView.setText(Html.fromHtml(ev.getTitle() != null ? ev.getTitle() : ""));
		    tsView.setText(ev.getDatum());
            addIcon(ev, iconView, solidCircleView);
            
            View goalInfoIconView = view.findViewById(R.id.timelineEventsListEntryGoalInfoIcon);
            // Reached goals (100 percent or more) drop the info icon; others get a click handler
            // that shows the event description in a generic info dialog.
            if(ev.getProzent_erreicht() >= 100) {
                goalInfoIconView.setVisibility(View.GONE);
            }
            else {
                goalInfoIconView.setClickable(true);
                goalInfoIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logger.i("timeline event goal info button was clicked");
                        
                        Utilities.showGenericInfoDialog(timelineActivity, timelineActivity.getResources().getString(R.string.info), ev.getDescription());
                    }
                });
            }
            
            TextView goalDetailsText = (TextView) view.findViewById(R.id.timelineEventsListEntryGoalDetails);
            if(ev.getProzent_erreicht() >= 100) {
                goalDetailsText.setText(timelineActivity.getResources().getString(R.string.goalReached));
            }
            else {
                // Current km equals km_Leistung times prozent_erreicht divided by 100; for
                // example, 500 km at 40 percent shows 200km (40%). The doubled percent sign in the
                // format prints a literal percent sign.
                goalDetailsText.setText(
                    String.format(
                        "%s: %s\n%s: %skm (%s%%)",
                        timelineActivity.getResources().getString(R.string.targetDate),
                        ev.getErfuellung_bis(),
                        timelineActivity.getResources().getString(R.string.currentStanding),
                        Utilities.getNoFractionDigitsNumberStr((ev.getKm_Leistung() * ev.getProzent_erreicht()) / 100f),
                        Utilities.getStandardNumberStr(ev.getProzent_erreicht())));
            }
            
            ProgressBarWithInfoFlags progressBarWithFlags = (ProgressBarWithInfoFlags) view.findViewById(R.id.timelineEventsListEntryGoalProgressBar);
            State state = StateHolder.getState();
            // Marker colors come from the application for the region in the shared state. The bar
            // is initialized with them first and then given km_Leistung, prozent_erreicht and
            // prozent_Soll.
            progressBarWithFlags.initialize(
                ((MyApplication)timelineActivity.getApplication()).getProgressBarUpperMarkerBgColorResId(state.region),
                ((MyApplication)timelineActivity.getApplication()).getProgressBarUpperMarkerTextColorResId(state.region),
                ((MyApplication)timelineActivity.getApplication()).getProgressBarLowerMarkerBgColorResId(state.region),
                ((MyApplication)timelineActivity.getApplication()).getProgressBarLowerMarkerTextColorResId(state.region),
                ((MyApplication)timelineActivity.getApplication()).getProgressBarUpperMarkerAheadBgColorResId(state.region),
                ((MyApplication)timelineActivity.getApplication()).getProgressBarUpperMarkerBehindBgColorResId(state.region));
            progressBarWithFlags.setDistanceValues(ev.getKm_Leistung(), ev.getProzent_erreicht(), ev.getProzent_Soll());
            
            View arrowView = view.findViewById(R.id.timelineEventsListEntryLinkArrow);
            arrowView.setVisibility(View.VISIBLE);
        }
		else {
		    subjectView.setText(Html.fromHtml(ev.getTitle() != null ? ev.getTitle() : ""));
	        tsView.setText(ev.getDatum());
	        textView.setText(Html.fromHtml(ev.getDescription() != null ? ev.getDescription() : ""));
	        addIcon(ev, iconView, solidCircleView);
	        
	        // The arrow only shows when the event has a non-blank link; INVISIBLE keeps its layout
	        // space otherwise.
	        if (ev.getLink() != null && ev.getLink().trim().length() > 0) {
	            View arrowView = view.findViewById(R.id.timelineEventsListEntryLinkArrow);
	            arrowView.setVisibility(View.VISIBLE);
            }
	        else {
                View arrowView = view.findViewById(R.id.timelineEventsListEntryLinkArrow);
                arrowView.setVisibility(View.INVISIBLE);
            }
            
            // The background is reset to transparent first. Priority 2 gets a faint white tint
            // (alpha 32) and priority 1 a stronger one (alpha 64); any other value stays
            // transparent.
            view.setBackgroundColor(Color.argb(0, 255, 255, 255));
            if(ev.getPriority() == 2) {
                view.setBackgroundColor(Color.argb(32, 255, 255, 255));
            }
            else if(ev.getPriority() == 1) {
                view.setBackgroundColor(Color.argb(64, 255, 255, 255));
            }
		}
		
		return view;
	}
	
	/**
	 * Returns the user info on a new line, or an empty string when it is null or blank. The
	 * trimmed length decides truncation, but the untrimmed text is cut: 300 characters yield a
	 * newline, the first 250 characters and " ...".
	 */
	private String getTruncatedUserInfo(TimelineEvent ev) {
	    if(ev.getUserInfo() != null && ev.getUserInfo().trim().length() > 0) {
            if(ev.getUserInfo().trim().length() > 250) {
                return "\n" + ev.getUserInfo().substring(0, 250) + " ...";
            }
            else {
                return "\n" + ev.getUserInfo();
            }
        }
        else {
            return "";
        }
	}
	
	/**
	 * With a non-blank icon URL, the solid circle is hidden and the icon view first shows the
	 * hourglass drawable, which the image cache may replace with the loaded png; a bad URL is only
	 * logged, leaving the hourglass. Without an icon, the solid circle shows instead.
	 */
	private void addIcon(TimelineEvent ev, ImageView imageView, ImageView solidCircleView) {
        if (ev.getIcon() != null && ev.getIcon().trim().length() > 0) {
            solidCircleView.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(ResourcesCompat.getDrawable(timelineActivity.getResources(), R.drawable.hourglass, null));
            try {
                imageCache.getImageFromUrlOrStorageAndUpdateImageView(new URL(ev.getIcon()), "png", imageView);
            }
            catch (Exception e) {
                logger.e("failed to timeline event icon from url: " + ev.getIcon(), e);
            }
        }
        else {
            imageView.setVisibility(View.INVISIBLE);
            solidCircleView.setVisibility(View.VISIBLE);
        }
    }
}
