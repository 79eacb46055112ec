/*
 * Builds the navigation drawer's entry list once, in the constructor, and draws each entry as a
 * row with a title and an icon. Entries come from string resources, the shared State, region
 * feature checks on MyApplication, its app config and its POI challenges. The insertion order is
 * the display order: record, timeline and account come first, then one entry per POI challenge,
 * then gated feature entries, then settings, an optional sponsors entry, and logout last. Entries
 * for pages without an activity carry a null class and an action flag. The list is never rebuilt,
 * so changes to state or date show up only in a new adapter.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.backend.POIChallenge;
import com.welsalia.fahrradwettbewerb.library.util.FileCache;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DrawerMenuAdapter extends BaseAdapter {

    private static final Logger logger = Logger.getLogger(DrawerMenuAdapter.class);

    /**
     * Filled completely by the constructor; getItemId and getView index straight into it by
     * position.
     */
    private List<DrawerMenuEntry> drawerMenuEntries = new ArrayList<DrawerMenuEntry>();
    private LayoutInflater inflater;

    public DrawerMenuAdapter(Activity activity, State state) {
        drawerMenuEntries.add(new DrawerMenuEntry(activity.getResources().getString(R.string.enterValuesTabHeader), R.drawable.icon_tabicons_record_selected, RecordActivity.class));

        drawerMenuEntries.add(new DrawerMenuEntry(activity.getResources().getString(R.string.timelineTabHeader), R.drawable.icon_tabicons_timeline_selected, TimelineActivity.class));

        drawerMenuEntries.add(new DrawerMenuEntry(activity.getResources().getString(R.string.myAccountTabHeader), R.drawable.icon_tabicons_overview_selected, MyAccountActivity.class));

        List<POIChallenge> poiChallenges = ((MyApplication)activity.getApplication()).getPOIChallenges();
        // The file cache is created only when at least one POI challenge exists.
        if (poiChallenges.size()>0) {
            FileCache fileCache = new FileCache(activity.getApplication(),false);
            for (POIChallenge poiChallenge : poiChallenges) {
                logger.i("+++++++++++++++++++ processing challenge: " + poiChallenge.getName());
                File iconFile = null;
                // If the icon download or lookup fails, iconFile stays null and the entry is still
                // added; getView then clears the row's icon because neither a resource id nor a
                // file is set.
                try {
                    iconFile = fileCache.getFileFromUrlOrStorage(new URL(poiChallenge.getIcon()), "png");
                } catch (Throwable ex) {
                    logger.e("failed to get icon file for drawer menu item!", ex);
                }
                // LIGHTHOUSE challenges open PassathonActivity, and every other POI type opens
                // CollectingFunActivity. The title comes from the application's name lookup by id,
                // not from poiChallenge.getName(), which is only logged.
                if (poiChallenge.getPoiType()==POIType.LIGHTHOUSE) {
                    drawerMenuEntries.add(new DrawerMenuEntry(((MyApplication)activity.getApplication()).getPOIChallengeNameForId(poiChallenge.getId()), iconFile, PassathonActivity.class, poiChallenge.getId(), poiChallenge.getPoiType()));
                } else {
                    drawerMenuEntries.add(new DrawerMenuEntry(((MyApplication)activity.getApplication()).getPOIChallengeNameForId(poiChallenge.getId()), iconFile, CollectingFunActivity.class, poiChallenge.getId(), poiChallenge.getPoiType()));
                }
            }
        }

        // Checked against the current date at construction time only, so the RZA entry does not
        // appear or vanish while this adapter lives.
        if (Utilities.userParticipatesInRzaAndModificationIsAllowedForDate(new Date())) {
            drawerMenuEntries.add(new DrawerMenuEntry(state.rzaLabel, R.drawable.icon_tabicons_rza_selected, RzaActivity.class));
        }

        if (((MyApplication)activity.getApplication()).friendRankingEnabled(StateHolder.getState().region)) {
            drawerMenuEntries.add(new DrawerMenuEntry(activity.getResources().getString(R.string.rankingsTabHeader), R.drawable.team, RankingsActivity.class));
        }

        if (((MyApplication)activity.getApplication()).teamRacesEnabled(StateHolder.getState().region)) {
            drawerMenuEntries.add(new DrawerMenuEntry(activity.getResources().getString(R.string.teamRacesTabHeader), R.drawable.teamrace, TeamRacesActivity.class));
        }

        if (((MyApplication)activity.getApplication()).goalsEnabled(StateHolder.getState().region)) {
            drawerMenuEntries.add(new DrawerMenuEntry(activity.getResources().getString(R.string.goalsTabHeader), R.drawable.icon_tabicons_goals_selected, GoalsActivity.class));
        }

        if (((MyApplication)activity.getApplication()).messagingEnabled(state.region)) {
            int icon_tabicons_messages_selected = R.drawable.icon_tabicons_messages_selected;
            // The messages entry shows the indicator icon variant whenever State reports at least
            // one new message.
            if (state.newMessages>0) icon_tabicons_messages_selected = R.drawable.icon_tabicons_messages_with_indicator_selected;
            drawerMenuEntries.add(new DrawerMenuEntry(activity.getResources().getString(R.string.messagesTabHeader), icon_tabicons_messages_selected, MessagesActivity.class));
        }

        if (((MyApplication)activity.getApplication()).weatherEnabled(StateHolder.getState().region)) {
            drawerMenuEntries.add(new DrawerMenuEntry(activity.getResources().getString(R.string.weatherTabHeader), R.drawable.icon_tabicons_weather_selected, WeatherActivity.class));
        }

        // Both the label and the URL must be non-null and non-blank. The entry has no activity and
        // sets only the weather-service flag, the sixth constructor argument.
        if (state.weatherServiceMenuLabel!=null && !state.weatherServiceMenuLabel.trim().equals("") && state.weatherServiceUrl!=null && !state.weatherServiceUrl.trim().equals("")) {
            drawerMenuEntries.add(new DrawerMenuEntry(state.weatherServiceMenuLabel, R.drawable.icon_tabicons_weather_selected, null, false, false, true, false));
        }

        // Each level of the app config is null-checked before the challenges URL is trimmed; the
        // entry appears only when that URL is non-blank.
        if (((MyApplication)activity.getApplication()).getAppConfig()!=null && ((MyApplication)activity.getApplication()).getAppConfig().getWebviews()!=null && ((MyApplication)activity.getApplication()).getAppConfig().getWebviews().getChallenges()!=null && !((MyApplication)activity.getApplication()).getAppConfig().getWebviews().getChallenges().getUrl().trim().equals("")) {
            // The string resource is the fallback title, used unless the config supplies a
            // non-blank name.
            String menuTitle = activity.getResources().getString(R.string.myChallengesTabHeader);
            if (((MyApplication)activity.getApplication()).getAppConfig().getWebviews().getChallenges().getName()!=null && !((MyApplication)activity.getApplication()).getAppConfig().getWebviews().getChallenges().getName().trim().equals("")) {
                menuTitle = ((MyApplication)activity.getApplication()).getAppConfig().getWebviews().getChallenges().getName();
            }
            drawerMenuEntries.add(new DrawerMenuEntry(menuTitle, R.drawable.icon_tabbar_challenges, null, false, false, false, true));
        }

        // Settings is always added, with only the settings flag set.
        drawerMenuEntries.add(new DrawerMenuEntry(activity.getResources().getString(R.string.settingsTabHeader), R.drawable.icon_tabicons_settings_selected, null, true, false, false, false));

        if (((MyApplication)activity.getApplication()).sponsorsPageEnabled(StateHolder.getState().region)) {
            drawerMenuEntries.add(new DrawerMenuEntry(activity.getResources().getString(R.string.sponsorsTabHeader), R.drawable.icon_tabicons_sponsors_selected, SponsorsActivity.class));
        }

        // Logout is always the last entry, with only the logout flag set.
        drawerMenuEntries.add(new DrawerMenuEntry(activity.getResources().getString(R.string.logout), R.drawable.icon_tabicons_logout_selected, null, false, true, false, false));

        // Captured once here for reuse by getView.
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return drawerMenuEntries==null ? 0 : drawerMenuEntries.size();
    }

    @Override
    public DrawerMenuEntry getItem(int position) {
        // A position at or past the end returns null instead of throwing.
        return drawerMenuEntries!=null && position<drawerMenuEntries.size() ? drawerMenuEntries.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, which is stable because the list never changes after
        // construction.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DrawerMenuEntry drawerMenuEntry = drawerMenuEntries.get(position);
        View drawerMenuItemView;
        // A recycled row view is reused when offered, so every visual property set below must be
        // set or cleared for each entry.
        if (convertView==null) {
            drawerMenuItemView = inflater.inflate(R.layout.drawer_list_item, parent, false);
        } else {
            drawerMenuItemView = convertView;
        }

        TextView titleTextView = ((TextView)drawerMenuItemView.findViewById(R.id.drawerListItemTitle));
        titleTextView.setText(drawerMenuEntry.getTitle());

        ImageView iconImageView = ((ImageView)drawerMenuItemView.findViewById(R.id.drawerListItemIcon));
        // A non-zero resource id takes precedence over a file. The file is decoded from disk on
        // each getView call; BitmapFactory returns null for an undecodable file, which leaves the
        // view without an image.
        if (drawerMenuEntry.getImageResourceId()!=0) {
            iconImageView.setImageResource(drawerMenuEntry.getImageResourceId());
        } else if (drawerMenuEntry.getImageFile()!=null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap myBitmap = BitmapFactory.decodeFile(drawerMenuEntry.getImageFile().getAbsolutePath(), options);
                iconImageView.setImageBitmap(myBitmap);
            } catch (Throwable t) {
                logger.e("failed to decode / draw bitmap!", t);
            }
        } else {
            // a recycled row must not keep the icon of the entry it showed before
            iconImageView.setImageDrawable(null);
        }

        // A background colour is applied only when the entry carries one; none of the entries
        // built in the constructor set it.
        if (drawerMenuEntry.getBackgroundColor()!=null) {
            drawerMenuItemView.setBackgroundColor(drawerMenuEntry.getBackgroundColor());
        }

        return drawerMenuItemView;
    }

}
