/*
 * Feeds an array of Bike objects to a list view, one row per bike. Each row is inflated from
 * bike_selection_list_entry, or reused from convertView, and shows the bike's name. A null array
 * gives an empty list.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsalia.fahrradwettbewerb.library.backend.Bike;

public class BikeListArrayAdapter extends BaseAdapter { 
   
    private Bike[] bikes;
    private LayoutInflater inflater;
   
    public BikeListArrayAdapter(Activity activity, Bike[] bikes) {
    	this.bikes = bikes;
    	inflater = activity.getLayoutInflater();
    }

    
    @Override
    public int getCount() {       
    	// A null array reports zero rows, so the list never asks getView for a position.
    	return (bikes == null) ? 0 : bikes.length;
    } 
   

    @Override
    public String getItem(int position) {       
      // Returns the bike's name, not the Bike object, so callers of getItem receive a String.
      return (bikes == null) ? null : bikes[position].getName();
    }
   
    
    @Override
    public long getItemId(int position) {
      // The position doubles as the id, so an id follows the row slot, not a particular bike.
      return position;
    }
   
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	LinearLayout layout = null;
    	// A recycled row is reused as is; only its name text is overwritten below.
    	if (convertView == null) {
        layout = (LinearLayout)inflater.inflate(R.layout.bike_selection_list_entry,null); 
    	} 
    	else {
    		layout = (LinearLayout)convertView;
    	}
    	
    	TextView textView = (TextView)layout.findViewById(R.id.bikeListEntryName);
    	textView.setText(bikes[position].getName());
    	return layout;
    } 
    
}
