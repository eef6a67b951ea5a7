/*
 * Shows a list preference whose title may wrap onto several lines; the constructors only forward
 * to ListPreference, so it can be inflated from XML with or without styles.
 */
package com.lanlera.shareapps.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

public class TwoLineListPreference extends ListPreference {
    public TwoLineListPreference(Context context) {
        super(context);
    }

    public TwoLineListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLineListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TwoLineListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The null check covers row layouts that have no android.R.id.title view.
        TextView view = (TextView)holder.findViewById(android.R.id.title);
        if (view != null) {
            view.setSingleLine(false);
        }
    }
}
