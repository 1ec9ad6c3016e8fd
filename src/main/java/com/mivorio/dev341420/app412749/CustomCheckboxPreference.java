/*
 * A checkbox preference whose title view is made multi-line each time its row is bound; the
 * constructors only pass their arguments through.
 */
package com.mivorio.dev341420.app412749;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CustomCheckboxPreference forces CheckboxPreferences to allow multi-line title
 */
public class CustomCheckboxPreference
        extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looks up the title by the platform id; the null check covers layouts that lack one.
        TextView textView = (TextView)holder.findViewById(android.R.id.title);
        if (textView!=null) {
            // Lets a long title wrap onto several lines.
            textView.setSingleLine(false);
        }
    }
}
