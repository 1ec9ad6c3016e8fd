/*
 * Resolves theme attributes to colours or resource ids, falling back to 0 and then to fixed
 * colours. getSecondaryColor takes the primary colour as its fallback base, so getPrimaryColor is
 * called first on the same themed context.
 */
package com.mivorio.dev341420.app412749;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Screen and theme helpers: column sizing for grids, and colours taken from the theme.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static boolean useAdaptiveColumns(Context context) {
        // Returns true whatever the context.
        return true;
    }

    /** The width, in pixels, that one column of an adaptive grid aims at. */
    public static int getReferenceWidth(Context context) {
        // 360 dp in pixels, rounded: at density 2.0 this gives 720.
        return Math.round(360 * context.getResources().getDisplayMetrics().density);
    }

    /** The colour a theme attribute gives, or 0 when it gives none. */
    public static int resolveColorAttr(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // resolveRefs is true so references are followed to the final value.
        if (!context.getTheme().resolveAttribute(attr, tv, true)) {
            return 0;
        }
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        // Otherwise the value is a resource such as a colour state list, whose default colour
        // getColor loads. A real colour of 0 looks the same as "none" to callers.
        return tv.resourceId != 0 ? ContextCompat.getColor(context, tv.resourceId) : 0;
    }

    /** The resource a theme attribute refers to, or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // resolveRefs is false so a reference stays a reference and tv.data holds its resource id.
        return context.getTheme().resolveAttribute(attr, tv, false) && tv.type == TypedValue.TYPE_REFERENCE ? tv.data : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The themed context's primary text colour, black when it has none. */
    public static int getPrimaryColor(Context themed) {
        int color = resolveColorAttr(themed, android.R.attr.textColorPrimary);
        return color != 0 ? color : Color.BLACK;
    }

    /** The themed context's secondary text colour, else the primary colour at 60 % alpha. */
    public static int getSecondaryColor(Context themed, int primary) {
        int color = resolveColorAttr(themed, android.R.attr.textColorSecondary);
        // Keeps the RGB and sets alpha to 0x99 (153/255, about 60 %): 0xFF202020 becomes
        // 0x99202020.
        return color != 0 ? color : (primary & 0x00FFFFFF) | (0x99 << 24);
    }
}
