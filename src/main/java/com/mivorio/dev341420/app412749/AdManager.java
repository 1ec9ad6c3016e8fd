/*
 * Offers static loadAd and refresh calls with empty bodies, and the private constructor keeps the
 * class from being instantiated.
 */
package com.mivorio.dev341420.app412749;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads and shows no ads.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
