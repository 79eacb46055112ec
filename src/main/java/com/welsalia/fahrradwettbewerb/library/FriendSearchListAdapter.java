/*
 * Turns an array of friend search results into list rows. Each row shows the person's name, city,
 * a status text, status icons and the action buttons that fit the entry's friendship status. Each
 * button starts an asynchronous Controller call with the entry's id and the owning activity. It
 * then at once writes the expected new status into the entry and calls notifyDataSetChanged, so
 * the list redraws from local state without waiting for the server. The adapter takes its inflater
 * and string resources from the activity and works directly on the array it was given.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.backend.FriendSearchResultDataEntry;
import com.welsalia.fahrradwettbewerb.library.util.Logger;

public class FriendSearchListAdapter extends BaseAdapter {

	private static final Logger logger = Logger.getLogger(FriendSearchListAdapter.class); 

	// UI
	private FriendSearchActivity friendSearchActivity;
	private LayoutInflater inflater;
	
	// data
	private Controller controller;
	/**
	 * The button handlers change entries here in place; the activity passes this same array and
	 * also keeps it.
	 */
	private FriendSearchResultDataEntry[] friendSearchResultDataEntries;

	public FriendSearchListAdapter(FriendSearchActivity friendSearchActivity, 
			Controller controller,
			FriendSearchResultDataEntry[] friendSearchResultDataEntries) {

		this.friendSearchActivity = friendSearchActivity;

		// init data
		this.controller = controller;
		this.friendSearchResultDataEntries = friendSearchResultDataEntries;

		this.inflater = friendSearchActivity.getLayoutInflater();
	}

	@Override
	public int getCount() {
		// A null array counts as zero rows, so the list then never asks for a view.
		return friendSearchResultDataEntries == null ? 0
				: friendSearchResultDataEntries.length;
	}

	@Override
	public FriendSearchResultDataEntry getItem(int position) {
		// Position is used unchecked; a value outside 0 to length-1 throws
		// ArrayIndexOutOfBoundsException.
		return friendSearchResultDataEntries == null ? null
				: friendSearchResultDataEntries[position];
	}

	@Override
	public long getItemId(int pos) {
		// The row position doubles as the id, so ids say nothing about which person a row shows.
		return pos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reads the array without a null check, which holds because getCount returns 0 for null. A
		// new row is inflated on every call and convertView is ignored, so no recycled row carries
		// over visibility from another status, at the cost of one inflation per row drawn.
		final FriendSearchResultDataEntry friendSearchResultDataEntry = friendSearchResultDataEntries[position];

		// create our desired layout
		final View newConvertView = inflater
				.inflate(R.layout.friend_search_list_entry, null);
		
		final ImageView hourGlassop = (ImageView) newConvertView.findViewById(R.id.friendSearchListEntryFriendshipInProgressIcon);
		final ImageView rejectedIcon = (ImageView) newConvertView.findViewById(R.id.friendSearchListEntryFriendshipRejectedIcon);
		final ImageView okIcon = (ImageView) newConvertView.findViewById(R.id.friendSearchListEntryFriendshipOkIcon);

		TextView nameText = (TextView) newConvertView.findViewById(R.id.friendSearchListEntryName);
		TextView cityText = (TextView) newConvertView.findViewById(R.id.friendSearchListEntryCity);
		TextView statusText = (TextView) newConvertView.findViewById(R.id.friendSearchListEntryStatus);
		
		final Button inviteButton = (Button) newConvertView.findViewById(R.id.inviteFriendButton);
		Button deleteButton = (Button) newConvertView.findViewById(R.id.deleteFriendButton);
		Button confirmButton = (Button) newConvertView.findViewById(R.id.confirmFriendButton);
		Button rejectButton = (Button) newConvertView.findViewById(R.id.rejectFriendButton);
		
		// friendship status codes: 0 none, 1 friend, 2 I was invited, 3 I have invited,
		// 4 I have rejected, 5 I was rejected
		final FriendSearchListAdapter adapter = this;
		// Invite: after starting the request the entry becomes FRIEND_STATUS_INVITED_BY_ME, so the
		// redraw shows the hourglass and no buttons.
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.sendFriendRequestAsynchronously(friendSearchResultDataEntry.getId(), friendSearchActivity);
				friendSearchResultDataEntry.setStatus(Constants.FRIEND_STATUS_INVITED_BY_ME);
				adapter.notifyDataSetChanged();
			}
		});
		// Delete: the entry drops to FRIEND_STATUS_NO_FRIEND, so the redraw offers the invite
		// button again.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.deleteFriendAsynchronously(friendSearchResultDataEntry.getId(), friendSearchActivity);
				friendSearchResultDataEntry.setStatus(Constants.FRIEND_STATUS_NO_FRIEND);
				adapter.notifyDataSetChanged();
			}
		});
		// Confirm: the entry becomes FRIEND_STATUS_FRIEND, so the redraw shows the ok icon and the
		// delete button.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.confirmFriendAsynchronously(friendSearchResultDataEntry.getId(), friendSearchActivity);
				friendSearchResultDataEntry.setStatus(Constants.FRIEND_STATUS_FRIEND);
				adapter.notifyDataSetChanged();
			}
		});
		// Reject: the entry becomes FRIEND_STATUS_REJECTED_BY_ME, so the redraw shows the rejected
		// icon and no buttons.
		rejectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.rejectFriendAsynchronously(friendSearchResultDataEntry.getId(), friendSearchActivity);
				friendSearchResultDataEntry.setStatus(Constants.FRIEND_STATUS_REJECTED_BY_ME);
				adapter.notifyDataSetChanged();
			}
		});

		// Every branch sets all four buttons and all three icons, so each status shows exactly its
		// own actions. Only status 0 offers invite, only status 1 offers delete, and only status 2
		// offers confirm and reject.
		if(friendSearchResultDataEntry.getStatus() == Constants.FRIEND_STATUS_NO_FRIEND)
		{
			statusText.setText(friendSearchActivity.getResources().getString(R.string.friendshipStatusNoFriend));
			inviteButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.GONE);
			confirmButton.setVisibility(View.GONE);
			rejectButton.setVisibility(View.GONE);
			hourGlassop.setVisibility(View.GONE);
			rejectedIcon.setVisibility(View.GONE);
			okIcon.setVisibility(View.GONE);
		} 
		
		else
			if(friendSearchResultDataEntry.getStatus() == Constants.FRIEND_STATUS_FRIEND)
			{
				statusText.setText(friendSearchActivity.getResources().getString(R.string.friendshipStatusFriend));
				inviteButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.VISIBLE);
				confirmButton.setVisibility(View.GONE);
				rejectButton.setVisibility(View.GONE);
				hourGlassop.setVisibility(View.GONE);
				rejectedIcon.setVisibility(View.GONE);
				okIcon.setVisibility(View.VISIBLE);
			} 
			else
				if(friendSearchResultDataEntry.getStatus() == Constants.FRIEND_STATUS_INVITED_BY_OTHER_PARTY)
				{
					// Status 2 is the only case that shows the hourglass together with buttons:
					// confirm and reject answer the other person's invitation.
					statusText.setText(friendSearchActivity.getResources().getString(R.string.friendshipStatusIWasInvited));
					inviteButton.setVisibility(View.GONE);
					deleteButton.setVisibility(View.GONE);
					confirmButton.setVisibility(View.VISIBLE);
					rejectButton.setVisibility(View.VISIBLE);
					hourGlassop.setVisibility(View.VISIBLE);
					rejectedIcon.setVisibility(View.GONE);
					okIcon.setVisibility(View.GONE);
				} 
				else
					if(friendSearchResultDataEntry.getStatus() == Constants.FRIEND_STATUS_INVITED_BY_ME)
					{
						// Status 3 waits on the other person, so only the hourglass is shown and
						// no action is offered.
						statusText.setText(friendSearchActivity.getResources().getString(R.string.friendshipStatusIHaveInvited));
						inviteButton.setVisibility(View.GONE);
						deleteButton.setVisibility(View.GONE);
						confirmButton.setVisibility(View.GONE);
						rejectButton.setVisibility(View.GONE);
						hourGlassop.setVisibility(View.VISIBLE);
						rejectedIcon.setVisibility(View.GONE);
						okIcon.setVisibility(View.GONE);
					} 
					else
						if(friendSearchResultDataEntry.getStatus() == Constants.FRIEND_STATUS_REJECTED_BY_ME)
						{
							// Statuses 4 and 5 differ only in their text: rejected icon, no
							// buttons.
							statusText.setText(friendSearchActivity.getResources().getString(R.string.friendshipStatusIHaveRejected));
							inviteButton.setVisibility(View.GONE);
							deleteButton.setVisibility(View.GONE);
							confirmButton.setVisibility(View.GONE);
							rejectButton.setVisibility(View.GONE);
							hourGlassop.setVisibility(View.GONE);
							rejectedIcon.setVisibility(View.VISIBLE);
							okIcon.setVisibility(View.GONE);
						} 
						else
							if(friendSearchResultDataEntry.getStatus() == Constants.FRIEND_STATUS_REJECTED_BY_OTHER_PARTY)
							{
								statusText.setText(friendSearchActivity.getResources().getString(R.string.friendshipStatusIWasRejected));
								inviteButton.setVisibility(View.GONE);
								deleteButton.setVisibility(View.GONE);
								confirmButton.setVisibility(View.GONE);
								rejectButton.setVisibility(View.GONE);
								hourGlassop.setVisibility(View.GONE);
								rejectedIcon.setVisibility(View.VISIBLE);
								okIcon.setVisibility(View.GONE);
							} else {
								// Any other status only logs; the status text and the visibility
								// of every button and icon stay as the layout was inflated.
								logger.e("unrecognized friend status: " + friendSearchResultDataEntry.getStatus());
							}
		
		// Name and city are filled in for every row, whatever the status.
		nameText.setText(friendSearchResultDataEntry.getName());
		cityText.setText(friendSearchResultDataEntry.getOrt());
		
		return newConvertView;
	}

}
