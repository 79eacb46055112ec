/*
 * Spinner adapter that shows an array of names, using separate layouts and background colours for
 * the closed spinner and its drop-down rows, and one text colour for both. getView and
 * getDropDownView differ only in which layout and colour they pass to getCustomView. getCustomView
 * inflates a new view on every call, ignoring the recycled one, and writes the name at the given
 * position into the view's spinnerText TextView.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class GenericSpinnerAdapter extends ArrayAdapter<String> {

    private Activity activity;
    private String[] listOfNames;
    private int layout;
    private int layoutDropdown;
    private int textColor;
    private int backgroundColor;
    private int dropdownBackgroundColor;

    public GenericSpinnerAdapter(Activity context,
                          int layout,
                          int layoutDropdown,
                          String[] listOfNames,
                          int textColor,
                          int backgroundColor,
                          int dropdownBackgroundColor) {
        super (context, layout, listOfNames);

        activity = context;
        this.listOfNames = listOfNames;
        this.layout  = layout;
        this.layoutDropdown = layoutDropdown;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.dropdownBackgroundColor = dropdownBackgroundColor;
    }

    // is called when drop down is opened
    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(this.layoutDropdown, position, cnvtView, prnt, this.dropdownBackgroundColor);
    }

    // this is called when the text selection is fixed (regardless if drop down was opened again or not)
    @Override
    public View getView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(this.layout, position, cnvtView, prnt, this.backgroundColor);
    }

    /**
     * Each layout passed in must contain a TextView with id spinnerText, otherwise the
     * setTextColor call fails on null.
     */
    public View getCustomView(int layout, int position, View cnvtView, ViewGroup prnt, int backgroundColor) {
       LayoutInflater inflater = activity.getLayoutInflater();
       View mySpinner = inflater.inflate(layout, prnt, false);

       // make sure background color is set
       mySpinner.setBackgroundColor(backgroundColor);
       
       // set text color
       TextView mainTv = (TextView) mySpinner.findViewById(R.id.spinnerText);
       mainTv.setTextColor(this.textColor);

       // position indexes the same array handed to the superclass, so it stays within the count
       // the spinner uses.
       mainTv.setText(listOfNames[position]);

       return mySpinner;
     }
}
