/*
 * getName looks the label up through the package manager on every call, rather than storing it,
 * and turns the CharSequence it gets into a String.
 */
package com.mivorio.dev341420.app412749;

import android.content.Context;

/**
 * Names the source a screen's tracks come from, for the "Listening to" share text. The app is the only
 * source, so the default id is 0 and every id is named by the app's label.
 */
public class TrackSourceNames {

	public static String getName(Context context, int id) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static int getDefaultId(Context context) {
		return 0;
	}
}
