/*
 * Turns the friendship race rankings into list rows scaled against the largest distance. The
 * constructor scans every entry once for the highest km, and getView draws each row's bar as that
 * entry's share of it. The user's own entry gets its own layout and highlight colours, and its bar
 * colour depends on whether it ranks first; no status icons or buttons are set up for it. Other
 * rows get icons, a status text and buttons chosen by friendship status. Those buttons only start
 * asynchronous Controller calls with the entry's getS_Person value and the activity, and change
 * neither the entry nor the list.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.backend.FriendshipRaceDataEntry;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.ProgressBar;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

public class FriendshipRaceRankingsAdapter extends BaseAdapter {

	private static final Logger logger = Logger.getLogger(FriendshipRaceRankingsAdapter.class);

	// UI
	private RankingsActivity rankingsActivity;
	private LayoutInflater inflater;
	
	// data
	private Controller controller;
	private FriendshipRaceDataEntry[] friendshipRaceDataEntries;
	/**
	 * Largest km over all entries, fixed at construction; it starts at 0, so it stays 0 for an
	 * empty array or when no entry has a positive distance.
	 */
	private float maxDistance;

	public FriendshipRaceRankingsAdapter(
			RankingsActivity rankingsActivity,
			Controller controller, 
			FriendshipRaceDataEntry[] friendshipRaceDataEntries) {

		this.rankingsActivity = rankingsActivity;

		// init data
		this.controller = controller;
		this.friendshipRaceDataEntries = friendshipRaceDataEntries;
		
		// first pass through all entries to determine max value (for the bars)
		maxDistance = 0; 
		// Reads length directly, so the constructor needs a non-null array; the null checks in
		// getCount and getItem therefore never see null from here.
		int l = friendshipRaceDataEntries.length;
		for(int i=0; i<l; i++) {
			// For entries of 12, 40 and 25 km this leaves maxDistance at 40.
			maxDistance = Math.max(friendshipRaceDataEntries[i].getKm(), maxDistance);
		}
		logger.i("maxDistance: "+maxDistance);

		this.inflater = rankingsActivity.getLayoutInflater();
	}

	@Override
	public int getCount() {
		// A null array counts as zero rows.
		return friendshipRaceDataEntries == null ? 0 : friendshipRaceDataEntries.length;
	}

	@Override
	public FriendshipRaceDataEntry getItem(int position) {
		return friendshipRaceDataEntries == null ? null : friendshipRaceDataEntries[position];
	}

	@Override
	public long getItemId(int pos) {
		// Position serves as the id.
		return pos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated per call and convertView is ignored; the own entry gets a
		// separate layout and skips the icon and button setup below.
		final FriendshipRaceDataEntry entry = friendshipRaceDataEntries[position];

		// create our desired layout
		final View newConvertView;
		if(entry.isOwn()) {
			newConvertView = inflater.inflate(R.layout.friendship_race_ranking_list_entry_own, null);
		} else {
			newConvertView = inflater.inflate(R.layout.friendship_race_ranking_list_entry, null);
		}
		
		TextView rankText = (TextView) newConvertView.findViewById(R.id.friendshipRankingsListEntryRank);
		ImageView hourGlassop = (ImageView) newConvertView.findViewById(R.id.friendshipRankingsListEntryFriendshipWIPIcon);
		ImageView rejected = (ImageView) newConvertView.findViewById(R.id.friendshipRankingsListEntryFriendshipRejectedIcon);
		TextView nameText = (TextView) newConvertView.findViewById(R.id.friendshipRankingsListEntryName);
		TextView kmText = (TextView) newConvertView.findViewById(R.id.friendshipRankingsListEntryKmAndDate);
		TextView trophiesText = (TextView) newConvertView.findViewById(R.id.friendshipRankingsListEntryTrophyCount);

		// friendship status codes: 0 none, 1 friend, 2 I was invited, 3 I have invited,
		// 4 I have rejected, 5 I was rejected
		if(entry.getStatus() == Constants.FRIEND_STATUS_FRIEND)
		{
			// Only confirmed friends show a rank number; every other status empties the rank text
			// and removes it from the layout.
			rankText.setText(String.valueOf(entry.getRank()));
			rankText.setVisibility(View.VISIBLE);
			if(!entry.isOwn()) {
				hourGlassop.setVisibility(View.GONE);
				rejected.setVisibility(View.GONE);
			}
		} else {
			rankText.setText("");
			rankText.setVisibility(View.GONE);
			if(!entry.isOwn()) {
				// Either kind of rejection shows the rejected icon and no friendship shows neither
				// icon. Every remaining status, 2, 3 or any unrecognized value, falls through to
				// the hourglass.
				if( entry.getStatus() == Constants.FRIEND_STATUS_REJECTED_BY_OTHER_PARTY
					|| entry.getStatus() == Constants.FRIEND_STATUS_REJECTED_BY_ME) {
					hourGlassop.setVisibility(View.GONE);
					rejected.setVisibility(View.VISIBLE);
				} else {
					if(entry.getStatus() == Constants.FRIEND_STATUS_NO_FRIEND) {
						hourGlassop.setVisibility(View.GONE);
						rejected.setVisibility(View.GONE);
					} else { // we are just pending friends
						hourGlassop.setVisibility(View.VISIBLE);
						rejected.setVisibility(View.GONE);
					}
				}
			}
		}
		
		nameText.setText(entry.getName());
		// Trophies appear only when the application enables them for the region in the StateHolder
		// state; the status branches further down may hide them again.
		if(((MyApplication)rankingsActivity.getApplication()).trophiesEnabled(StateHolder.getState().region)) {
			trophiesText.setText(String.valueOf(entry.getTrophies_count()));
		} else {
			trophiesText.setVisibility(View.GONE);
		}
		// Reads as the formatted distance and " km", followed in parentheses by the localized
		// 'until' word and the entry's getEintraege_bis value.
		kmText.setText(Utilities.getStandardNumberStr(entry.getKm()) + " km" 
				+ " ("+rankingsActivity.getResources().getString(R.string.until)+" "+entry.getEintraege_bis()+")");
		// The own row puts the application's button background behind its rank and uses the
		// background colour for its texts; other rows only recolour the rank.
		if(entry.isOwn()) {
			rankText.setBackgroundResource(((MyApplication)rankingsActivity.getApplication()).getButtonBackgroundResourceId());
			nameText.setTextColor(((MyApplication)rankingsActivity.getApplication()).getBackgroundColor());
			kmText.setTextColor(((MyApplication)rankingsActivity.getApplication()).getBackgroundColor());
			trophiesText.setTextColor(((MyApplication)rankingsActivity.getApplication()).getBackgroundColor());
		} else {
			rankText.setTextColor(((MyApplication)rankingsActivity.getApplication()).getBackgroundColor());
		}
		

		// choose the bar colour and set up the progress bar
		State state = StateHolder.getState();
		// Bar colour is neutral by default, positive when the own entry ranks first and negative
		// when it ranks below first; other people's rows and an own rank of 0 or less stay
		// neutral.
		int colorBarResId = ((MyApplication)rankingsActivity.getApplication()).getNeutralBarColorResId(state.region);
		if(entry.getRank()==1 && entry.isOwn()) // if position is first and we are at top
			colorBarResId = ((MyApplication)rankingsActivity.getApplication()).getPositiveBarColorResId(state.region);
		else
			if(entry.getRank()>1 && entry.isOwn()) // if we are not at top
				colorBarResId = ((MyApplication)rankingsActivity.getApplication()).getNegativeBarColorResId(state.region);

		ProgressBar progressBar = (ProgressBar) newConvertView.findViewById(R.id.friendshipRankingsListEntryProgressBar);
		// Percentage is km / maxDistance * 100. With 25 km and a maximum of 40 km this gives 62.5;
		// while nobody has km yet it is 0.
		progressBar.setDistanceValues(maxDistance, maxDistance > 0 ? (entry.getKm()/maxDistance)*100.0f : 0, colorBarResId);
		// This log skips the zero guard, so with maxDistance 0 the logged value is not a number;
		// the bar itself still received 0.
		logger.i("percentage: "+(entry.getKm()/maxDistance)*100.0f);

		
		if(! entry.isOwn()) {

			// set up status text and buttons (only for other persons, the own row has none)
			TextView statusText = (TextView) newConvertView.findViewById(R.id.friendRankingListEntryStatus);
			final Button inviteButton = (Button) newConvertView.findViewById(R.id.friendRankingInviteFriendButton);
			Button deleteButton = (Button) newConvertView.findViewById(R.id.friendRankingDeleteFriendButton);
			Button confirmButton = (Button) newConvertView.findViewById(R.id.friendRankingConfirmFriendButton);
			Button rejectButton = (Button) newConvertView.findViewById(R.id.friendRankingRejectFriendButton);

			// Row holding the status text and buttons; each recognised status makes it visible.
			final View statusRow = newConvertView.findViewById(R.id.friendshipRankingsListEntryStatusMgmtRow);
			
			// Unlike the search list, these handlers pass getS_Person, leave the entry's status as
			// it is and do not notify the adapter, so the row keeps its current look after a
			// click.
			inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.sendFriendRequestAsynchronously(entry.getS_Person(), rankingsActivity);
				}
			});
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.deleteFriendAsynchronously(entry.getS_Person(), rankingsActivity);
				}
			});
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.confirmFriendAsynchronously(entry.getS_Person(), rankingsActivity);
				}
			});
			rejectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.rejectFriendAsynchronously(entry.getS_Person(), rankingsActivity);
				}
			});

			// No friendship: distance, trophies and bar are hidden, and invite is the only action.
			if(entry.getStatus() == Constants.FRIEND_STATUS_NO_FRIEND)
			{
				statusRow.setVisibility(View.VISIBLE);
				statusText.setText(rankingsActivity.getResources().getString(R.string.friendshipStatusNoFriend));

				kmText.setVisibility(View.GONE);
				trophiesText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				inviteButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.GONE);
				confirmButton.setVisibility(View.GONE);
				rejectButton.setVisibility(View.GONE);

			} 

			else
				if(entry.getStatus() == Constants.FRIEND_STATUS_FRIEND)
				{
					// Friends keep their distance, trophies and bar, show an empty status text and
					// can only be deleted.
					statusRow.setVisibility(View.VISIBLE);
					statusText.setText(rankingsActivity.getResources().getString(R.string._emptyString));
					inviteButton.setVisibility(View.GONE);
					deleteButton.setVisibility(View.VISIBLE);
					confirmButton.setVisibility(View.GONE);
					rejectButton.setVisibility(View.GONE);
				} 
				else
					if(entry.getStatus() == Constants.FRIEND_STATUS_INVITED_BY_OTHER_PARTY)
					{
						// Invited by the other person: distance, trophies and bar are hidden, and
						// confirm and reject answer the invitation.
						statusRow.setVisibility(View.VISIBLE);
						statusText.setText(rankingsActivity.getResources().getString(R.string.friendshipStatusIWasInvited)); // i.e. i was invited BY THE OTHER PERSON

						kmText.setVisibility(View.GONE);
						trophiesText.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
						inviteButton.setVisibility(View.GONE);
						deleteButton.setVisibility(View.GONE);
						confirmButton.setVisibility(View.VISIBLE);
						rejectButton.setVisibility(View.VISIBLE);

					} 
					else
						if(entry.getStatus() == Constants.FRIEND_STATUS_INVITED_BY_ME)
						{
							// Own pending invitation: distance, trophies and bar are hidden, and
							// delete is the only action, the same as for both rejected statuses
							// below.
							statusRow.setVisibility(View.VISIBLE);
							statusText.setText(rankingsActivity.getResources().getString(R.string.friendshipStatusIHaveInvited));

							kmText.setVisibility(View.GONE);
							trophiesText.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
							inviteButton.setVisibility(View.GONE);
							deleteButton.setVisibility(View.VISIBLE);
							confirmButton.setVisibility(View.GONE);
							rejectButton.setVisibility(View.GONE);

						} 
						else
							if(entry.getStatus() == Constants.FRIEND_STATUS_REJECTED_BY_ME)
							{
								statusRow.setVisibility(View.VISIBLE);
								statusText.setText(rankingsActivity.getResources().getString(R.string.friendshipStatusIHaveRejected));

								kmText.setVisibility(View.GONE);
								trophiesText.setVisibility(View.GONE);
								progressBar.setVisibility(View.GONE);
								inviteButton.setVisibility(View.GONE);
								deleteButton.setVisibility(View.VISIBLE);
								confirmButton.setVisibility(View.GONE);
								rejectButton.setVisibility(View.GONE);
							} 
							else
								if(entry.getStatus() == Constants.FRIEND_STATUS_REJECTED_BY_OTHER_PARTY)
								{
									statusRow.setVisibility(View.VISIBLE);
									statusText.setText(rankingsActivity.getResources().getString(R.string.friendshipStatusIWasRejected));

									kmText.setVisibility(View.GONE);
									trophiesText.setVisibility(View.GONE);
									progressBar.setVisibility(View.GONE);
									inviteButton.setVisibility(View.GONE);
									deleteButton.setVisibility(View.VISIBLE);
									confirmButton.setVisibility(View.GONE);
									rejectButton.setVisibility(View.GONE);
								}
								else
								{
									// An unrecognized status only logs: the status row and buttons
									// keep their inflated visibility, and the hourglass set
									// earlier stays visible.
									logger.e("unrecognized friend status: "+entry.getStatus());
								}
		}

		return newConvertView;
	}


}
